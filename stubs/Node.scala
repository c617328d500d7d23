// Stand-in for the Lightning node daemon, which can't be had here: no part of the library.
// The in-memory node that every stand-in service shares.
package stubs

import java.security.{MessageDigest, SecureRandom}
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import scala.concurrent.Future
import scala.util.Try

import akka.NotUsed
import akka.grpc.GrpcServiceException
import akka.stream.{BoundedSourceQueue, QueueOfferResult}
import akka.stream.scaladsl.Source
import com.google.protobuf.ByteString
import io.grpc.Status

/** What the node starts with. */
final case class NodeSettings(
    alias: String = "stand-in",
    identityPubkey: String = "02" + "5e" * 32,
    version: String = "0.18.3-beta",
    coins: Seq[Long] = Seq(1000000L, 500000L, 250000L),
    height: Int = 100,
    walletPassword: Option[String] = None)

object Node {
  val random = new SecureRandom

  def sha256(bytes: Array[Byte]*): Array[Byte] = {
    val digest = MessageDigest.getInstance("SHA-256")
    bytes.foreach(digest.update)
    digest.digest()
  }

  def hmac(key: Array[Byte], bytes: Array[Byte]*): Array[Byte] = {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(new SecretKeySpec(key, "HmacSHA256"))
    bytes.foreach(mac.update)
    mac.doFinal()
  }

  def randomBytes(n: Int): Array[Byte] = { val b = new Array[Byte](n); random.nextBytes(b); b }
  def hex(bytes: Array[Byte]): String = bytes.map(b => f"${b & 0xff}%02x").mkString
  def hex(bytes: ByteString): String = hex(bytes.toByteArray)
  def unhex(s: String): Array[Byte] = s.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray

  def invalid(message: String): Nothing = throw new GrpcServiceException(Status.INVALID_ARGUMENT.withDescription(message))
  def notFound(message: String): Nothing = throw new GrpcServiceException(Status.NOT_FOUND.withDescription(message))
  def failed(message: String): Nothing = throw new GrpcServiceException(Status.FAILED_PRECONDITION.withDescription(message))

  /** Every permission that a macaroon can hold: entity and action. */
  val permissions: Seq[(String, String)] =
    for (e <- Seq("onchain", "offchain", "address", "message", "peers", "info", "invoices", "signer", "macaroon");
         a <- Seq("read", "write")) yield (e, a)
}

final class Node(val settings: NodeSettings) {
  import Node._

  /** The node's own key: everything the node signs or seals is an HMAC with it. */
  val key: Array[Byte] = sha256(settings.identityPubkey.getBytes, randomBytes(32))

  var alias: String = settings.alias
  var color: String = "#3399ff"
  var addresses: Vector[String] = Vector.empty

  var walletPassword: Option[String] = settings.walletPassword
  var recoveryWindow: Int = 0
  var walletState: lnrpc.WalletState =
    if (walletPassword.isDefined) lnrpc.WalletState.LOCKED else lnrpc.WalletState.NON_EXISTING
  val walletStates = new Topic[lnrpc.WalletState]

  /** Macaroon root keys by id. */
  var rootKeys: Map[Long, Array[Byte]] = Map(0L -> randomBytes(32))

  /** Runs `f` under the node's lock; a failure in it becomes the call's gRPC error. */
  def run[T](f: => T): Future[T] = Future.fromTry(Try(synchronized(f)))

  def moveWallet(states: lnrpc.WalletState*): Unit = states.foreach { s =>
    walletState = s
    walletStates.publish(s)
  }

  /** A macaroon: root key id and permissions in plain text, sealed with an HMAC of the node key and root key. */
  def bake(rootKeyId: Long, perms: Seq[(String, String)]): ByteString = {
    val body = (rootKeyId.toString +: perms.map { case (e, a) => s"$e:$a" }).mkString(";").getBytes
    ByteString.copyFrom(body ++ hmac(key, rootKeys(rootKeyId), body))
  }

  /**
   * Events to the node's streams: each subscriber gets what is published after its stream starts,
   * after the items `first` gives at that moment.
   */
  final class Topic[T] {
    private var queues = List.empty[BoundedSourceQueue[T]]

    def subscribers: Int = Node.this.synchronized(queues.size)

    def publish(item: T): Unit = Node.this.synchronized {
      queues = queues.filter(_.offer(item) != QueueOfferResult.QueueClosed)
    }

    def subscribe(first: => Seq[T] = Nil): Source[T, NotUsed] =
      Source.queue[T](1024).mapMaterializedValue { queue =>
        Node.this.synchronized {
          first.foreach(queue.offer)
          queues ::= queue
        }
        NotUsed
      }
  }
}
