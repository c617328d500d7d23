/*
 * Checks that each of the ten generated clients works and then stops working. A lifted call with a
 * macaroon header must succeed against a node from Fixture.start. Then close and the closed future
 * must both complete, and after that the same call must fail.
 */
import scala.concurrent.Future

import akka.grpc.scaladsl.AkkaGrpcClient
import akka.stream.scaladsl.Sink
import org.junit.Assert._
import org.junit.Test

import Fixture._

class ClientsTest {
  @Test def buildersTakeHeadersAndCloseEndsTheClient(): Unit = {
    val settings = start()._2
    val versioner = prinonia.DefaultVersionerClient(settings)
    val peers = gallano.DefaultPeersClient(settings)
    val state = lnrpc.DefaultStateClient(settings)
    val unlocker = lnrpc.DefaultWalletUnlockerClient(settings)
    val lightning = lnrpc.DefaultLightningClient(settings)
    val notifier = dratenia.DefaultChainNotifierClient(settings)
    val invoices = lorvemex.DefaultInvoicesClient(settings)
    val router = dalnerex.DefaultRouterClient(settings)
    val signer = branetro.DefaultSignerClient(settings)
    val wallet = zenrito.DefaultWalletKitClient(settings)
    val macaroon = "0201036c6e64"
    // Each entry pairs a client with a thunk so the call can be made again after closing, and
    // Sink.head turns the streaming calls into a Future.
    val calls: Seq[(AkkaGrpcClient, () => Future[_])] = Seq(
      versioner -> (() => versioner.getVersion().addHeader("macaroon", macaroon).invoke(prinonia.VersionRequest())),
      peers -> (() => peers.updateNodeAnnouncement().addHeader("macaroon", macaroon).invoke(gallano.NodeAnnouncementUpdateRequest("x"))),
      state -> (() => state.subscribeState().addHeader("macaroon", macaroon).invoke(lnrpc.SubscribeStateRequest()).runWith(Sink.head)),
      unlocker -> (() => unlocker.genSeed().addHeader("macaroon", macaroon).invoke(lnrpc.GenSeedRequest())),
      lightning -> (() => lightning.getInfo().addHeader("macaroon", macaroon).invoke(lnrpc.GetInfoRequest())),
      notifier -> (() => notifier.registerBlockEpochNtfn().addHeader("macaroon", macaroon).invoke(dratenia.BlockEpoch(height = 99)).runWith(Sink.head)),
      invoices -> (() => invoices.addHoldInvoice().addHeader("macaroon", macaroon).invoke(lorvemex.AddHoldInvoiceRequest("x"))),
      router -> (() => router.getMissionControlConfig().addHeader("macaroon", macaroon).invoke(dalnerex.GetMissionControlConfigRequest())),
      signer -> (() => signer.muSig2CombineKeys().addHeader("macaroon", macaroon).invoke(branetro.MuSig2CombineKeysRequest())),
      wallet -> (() => wallet.listUnspent().addHeader("macaroon", macaroon).invoke(zenrito.ListUnspentRequest())))
    // The order matters: the first call proves the client worked, close and closed must both
    // complete, and only then is the repeated call expected to fail.
    for ((client, call) <- calls) {
      await(call())
      await(client.close())
      await(client.closed)
      // Try catches both a failed Future and an exception thrown while building or invoking the
      // call, so either one counts as the expected failure.
      assertTrue(scala.util.Try(await(call())).isFailure)
    }
  }
}
