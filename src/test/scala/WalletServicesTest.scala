/*
 * Tests the versioner, peers, wallet-unlocker and state clients, with each test starting its own
 * node. Some nodes are started with NodeSettings that set a version string or a wallet password.
 */
import akka.stream.scaladsl.Sink
import com.google.protobuf.ByteString
import gallano._
import io.grpc.Status.Code
import lnrpc._
import org.junit.Assert._
import org.junit.Test
import prinonia._
import stubs.NodeSettings

import Fixture._

class WalletServicesTest {
  private def bytes(s: String) = ByteString.copyFromUtf8(s)

  @Test def versionIsParsedFromTheNodesSettings(): Unit = {
    val versioner = DefaultVersionerClient(start(NodeSettings(version = "0.17.5-beta"))._2)
    // The version string is kept whole and also split into major 0, minor 17 and patch 5.
    assertEquals(Version("0.17.5-beta", 0, 17, 5), await(versioner.getVersion(VersionRequest())))
  }

  @Test def updateNodeAnnouncementAnswersOneLinePerChange(): Unit = {
    val settings = start()._2
    val peers = DefaultPeersClient(settings)
    val add = Seq("10.0.0.1:9735", "10.0.0.2:9735").map(UpdateAddressAction(UpdateAction.ADD, _))
    // Each change gives one line, in this order: alias, color, then each address action.
    assertEquals(Seq("alias: renamed", "color: #ff0000", "addresses: add 10.0.0.1:9735", "addresses: add 10.0.0.2:9735"),
      await(peers.updateNodeAnnouncement(NodeAnnouncementUpdateRequest("renamed", "#ff0000", add))).ops)
    val remove = Seq(UpdateAddressAction(UpdateAction.REMOVE, "10.0.0.1:9735"), UpdateAddressAction(UpdateAction.REMOVE, "10.9.9.9:1"))
    // An empty color adds no line and neither does the unchanged alias; removing an address that
    // is not there is skipped.
    assertEquals(Seq("addresses: remove 10.0.0.1:9735"),
      await(peers.updateNodeAnnouncement(NodeAnnouncementUpdateRequest("renamed", "", remove))).ops)
    val info = await(DefaultLightningClient(settings).getInfo(GetInfoRequest()))
    // One uri is left from two additions and one removal.
    assertEquals(("renamed", "#ff0000", 1), (info.alias, info.color, info.uris.size))
  }

  @Test def seedWalletAndPasswords(): Unit = {
    val unlocker = DefaultWalletUnlockerClient(start()._2)
    val seed = await(unlocker.genSeed(GenSeedRequest(bytes("pass"), bytes("0123456789abcdef"))))
    assertEquals(24, seed.cipherSeedMnemonic.size)
    // The same passphrase and entropy give the same seed; another passphrase or no input gives a
    // different one.
    assertEquals(seed, await(unlocker.genSeed(GenSeedRequest(bytes("pass"), bytes("0123456789abcdef")))))
    assertNotEquals(seed, await(unlocker.genSeed(GenSeedRequest(bytes("other"), bytes("0123456789abcdef")))))
    assertNotEquals(seed, await(unlocker.genSeed(GenSeedRequest())))

    val macaroon = await(unlocker.initWallet(InitWalletRequest(bytes("password1"), seed.cipherSeedMnemonic))).adminMacaroon
    assertFalse(macaroon.isEmpty)
    // A wallet that has already been initialized cannot be initialized again.
    fails(Code.FAILED_PRECONDITION, unlocker.initWallet(InitWalletRequest(bytes("password2"))))
    fails(Code.INVALID_ARGUMENT, unlocker.unlockWallet(UnlockWalletRequest(bytes("wrong"))))
    await(unlocker.unlockWallet(UnlockWalletRequest(bytes("password1"))))
    fails(Code.INVALID_ARGUMENT, unlocker.changePassword(ChangePasswordRequest(bytes("wrong"), bytes("password3"))))
    val changed = await(unlocker.changePassword(ChangePasswordRequest(bytes("password1"), bytes("password3")))).adminMacaroon
    // Changing the password issues a new admin macaroon, and only the new password unlocks the
    // wallet.
    assertNotEquals(macaroon, changed)
    await(unlocker.unlockWallet(UnlockWalletRequest(bytes("password3"))))
  }

  @Test def stateFollowsTheWallet(): Unit = {
    val (node, settings) = start(NodeSettings(walletPassword = Some("secret")))
    val state = DefaultStateClient(settings)
    val unlocker = DefaultWalletUnlockerClient(settings)
    assertEquals(WalletState.LOCKED, await(state.getState(GetStateRequest())).state)
    val states = state.subscribeState(SubscribeStateRequest()).take(3).map(_.state).runWith(Sink.seq)
    // The loop waits until the subscription is registered, so the unlock's two transitions reach
    // it after the initial LOCKED.
    while (node.walletStates.subscribers == 0) Thread.sleep(10)
    await(unlocker.unlockWallet(UnlockWalletRequest(bytes("secret"))))
    assertEquals(Seq(WalletState.LOCKED, WalletState.UNLOCKED, WalletState.RPC_ACTIVE), await(states))
    assertEquals(WalletState.RPC_ACTIVE, await(state.getState(GetStateRequest())).state)

    val fresh = DefaultStateClient(start()._2)
    // A node started without a wallet password reports that no wallet exists.
    assertEquals(WalletState.NON_EXISTING, await(fresh.getState(GetStateRequest())).state)
  }
}
