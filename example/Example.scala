/*
 * Connects to one node over plaintext gRPC at the host and port from the arguments. It then makes
 * a fixed run of blocking calls: version, new seed, wallet setup with that seed, wallet state,
 * node info, and an invoice that is added and then looked up by its hash. All four clients share
 * one settings value, and the finally block closes each client before it terminates the actor
 * system.
 */
package example

import scala.concurrent.Await
import scala.concurrent.duration._

import akka.actor.ActorSystem
import akka.grpc.GrpcClientSettings
import com.google.protobuf.ByteString
import lnrpc._
import prinonia.{DefaultVersionerClient, VersionRequest}

/** Talks to a node at the host and port given (default 127.0.0.1 10009) through the library's clients. */
object Example {
  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("example")
    // A missing second argument falls back to 10009, and a non-numeric one makes toInt throw
    // before any client is built.
    val settings = GrpcClientSettings
      .connectToServiceAt(args.headOption.getOrElse("127.0.0.1"), args.lift(1).fold(10009)(_.toInt))
      .withTls(false)
    val versioner = DefaultVersionerClient(settings)
    val unlocker = DefaultWalletUnlockerClient(settings)
    val state = DefaultStateClient(settings)
    val lightning = DefaultLightningClient(settings)
    // Await.result rethrows a failed call's exception, or throws a TimeoutException after ten
    // seconds.
    def await[T](f: scala.concurrent.Future[T]): T = Await.result(f, 10.seconds)
    try {
      println(s"version: ${await(versioner.getVersion(VersionRequest())).version}")
      val seed = await(unlocker.genSeed(GenSeedRequest())).cipherSeedMnemonic
      println(s"mnemonic: ${seed.mkString(" ")}")
      // initWallet reuses the mnemonic returned by genSeed, so the seed call must come first.
      val init = unlocker.initWallet(InitWalletRequest(ByteString.copyFromUtf8("example-password"), seed))
      // Masking with 0xff maps each signed byte to 0 to 255, so byte -1 prints as ff.
      println(s"admin macaroon: ${await(init).adminMacaroon.toByteArray.map(b => f"${b & 0xff}%02x").mkString}")
      println(s"wallet state: ${await(state.getState(GetStateRequest())).state}")
      val info = await(lightning.getInfo(GetInfoRequest()))
      println(s"node: ${info.alias} ${info.identityPubkey} at block ${info.blockHeight}")
      val invoice = await(lightning.addInvoice(Invoice(memo = "example", value = 1000)))
      val found = await(lightning.lookupInvoice(PaymentHash(invoice.rHash)))
      println(s"invoice: ${found.memo}, ${found.value} sat, ${found.state}, ${found.paymentRequest}")
    } finally {
      Seq(versioner, unlocker, state, lightning).foreach(c => await(c.close()))
      await(system.terminate())
    }
  }
}
