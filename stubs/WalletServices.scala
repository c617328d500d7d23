// Stand-in for the Lightning node daemon, which can't be had here: no part of the library.
// Its Versioner, Peers, State and WalletUnlocker services, on the shared in-memory node.
package stubs

import akka.NotUsed
import akka.stream.scaladsl.Source
import com.google.protobuf.ByteString
import gallano.{NodeAnnouncementUpdateRequest, NodeAnnouncementUpdateResponse, UpdateAction}
import lnrpc._
import prinonia.{Version, VersionRequest}

import Node._

final class VersionerService(node: Node) extends prinonia.Versioner {
  def getVersion(in: VersionRequest) = node.run {
    val numbers = "\\d+".r.findAllIn(node.settings.version).map(_.toInt).toSeq.padTo(3, 0)
    Version(node.settings.version, numbers(0), numbers(1), numbers(2))
  }
}

final class PeersService(node: Node) extends gallano.Peers {
  def updateNodeAnnouncement(in: NodeAnnouncementUpdateRequest) = node.run {
    val alias = if (in.alias.nonEmpty && in.alias != node.alias) { node.alias = in.alias; Seq(s"alias: ${in.alias}") } else Nil
    val color = if (in.color.nonEmpty && in.color != node.color) { node.color = in.color; Seq(s"color: ${in.color}") } else Nil
    val addresses = in.addressUpdates.flatMap { u =>
      val present = node.addresses.contains(u.address)
      u.action match {
        case UpdateAction.ADD if !present => node.addresses :+= u.address; Some(s"addresses: add ${u.address}")
        case UpdateAction.REMOVE if present => node.addresses = node.addresses.filterNot(_ == u.address); Some(s"addresses: remove ${u.address}")
        case _ => None
      }
    }
    val ops = alias ++ color ++ addresses
    if (ops.nonEmpty) node.graphEvents.publish(GraphTopologyUpdate(Seq(NodeUpdate(node.self, node.alias, node.color, node.addresses))))
    NodeAnnouncementUpdateResponse(ops)
  }
}

final class StateService(node: Node) extends State {
  def subscribeState(in: SubscribeStateRequest): Source[SubscribeStateResponse, NotUsed] =
    node.walletStates.subscribe(Seq(node.walletState)).map(SubscribeStateResponse(_))
  def getState(in: GetStateRequest) = node.run(GetStateResponse(node.walletState))
}

final class WalletUnlockerService(node: Node) extends WalletUnlocker {
  private val consonants = "bdfghjklmnprstvz"

  /** 24 words of 11 bits each, over the passphrase and the entropy hashed, and a check byte. */
  def genSeed(in: GenSeedRequest) = node.run {
    val entropy = if (in.seedEntropy.isEmpty) randomBytes(16) else in.seedEntropy.toByteArray
    val seed = sha256(in.aezeedPassphrase.toByteArray, entropy)
    val bits = BigInt(1, seed :+ seed.sum.toByte)
    val words = (23 to 0 by -1).map { i =>
      val w = ((bits >> (i * 11)) & 0x7ff).toInt
      // Each word is built from consonants and vowels picked by its 11 bits, not taken from a
      // standard word list as in the daemon's seed format.
      s"${consonants(w >> 7)}${"aeio"(w >> 5 & 3)}${consonants(w >> 1 & 15)}${"au"(w & 1)}"
    }
    GenSeedResponse(words, ByteString.copyFrom(seed))
  }

  def initWallet(in: InitWalletRequest) = node.run {
    if (node.walletPassword.isDefined) failed("wallet already exists")
    node.walletPassword = Some(in.walletPassword.toStringUtf8)
    node.recoveryWindow = in.recoveryWindow
    node.moveWallet(WalletState.UNLOCKED, WalletState.RPC_ACTIVE)
    InitWalletResponse(node.bake(0, permissions))
  }

  def unlockWallet(in: UnlockWalletRequest) = node.run {
    checkPassword(in.walletPassword)
    node.moveWallet(WalletState.UNLOCKED, WalletState.RPC_ACTIVE)
    UnlockWalletResponse()
  }

  def changePassword(in: ChangePasswordRequest) = node.run {
    checkPassword(in.currentPassword)
    node.walletPassword = Some(in.newPassword.toStringUtf8)
    node.rootKeys += 0L -> randomBytes(32)
    ChangePasswordResponse(node.bake(0, permissions))
  }

  private def checkPassword(password: ByteString): Unit = node.walletPassword match {
    case None => failed("wallet not found")
    case Some(p) => if (p != password.toStringUtf8) invalid("invalid passphrase for master public key")
  }
}
