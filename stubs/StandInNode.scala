// Stand-in for the Lightning node daemon, which can't be had here: no part of the library.
// Serves every service of the stand-in node over HTTP/2 cleartext on 127.0.0.1.
package stubs

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

import akka.actor.ActorSystem
import akka.grpc.scaladsl.ServiceHandler
import akka.http.scaladsl.Http
import com.typesafe.config.{Config, ConfigFactory}

object StandInNode {
  val config: Config =
    ConfigFactory.parseString("akka.http.server.preview.enable-http2 = on").withFallback(ConfigFactory.load())

  /** Binds the node's services on 127.0.0.1 at `port` (0 for any free one). */
  def bind(node: Node, port: Int)(implicit system: ActorSystem): Future[Http.ServerBinding] = {
    val handler = ServiceHandler.concatOrNotFound(
      prinonia.VersionerHandler.partial(new VersionerService(node)),
      gallano.PeersHandler.partial(new PeersService(node)),
      lnrpc.StateHandler.partial(new StateService(node)),
      lnrpc.WalletUnlockerHandler.partial(new WalletUnlockerService(node)),
      lnrpc.LightningHandler.partial(new LightningService(node)),
      dratenia.ChainNotifierHandler.partial(new ChainNotifierService(node)),
      lorvemex.InvoicesHandler.partial(new InvoicesService(node)),
      dalnerex.RouterHandler.partial(new RouterService(node)),
      branetro.SignerHandler.partial(new SignerService(node)),
      zenrito.WalletKitHandler.partial(new WalletKitService(node)))
    Http().newServerAt("127.0.0.1", port).bind(handler).map { binding =>
      node.stop = () => { node.stopped = true; binding.unbind() }
      binding
    }(system.dispatcher)
  }

  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("stand-in-node", config)
    val binding = Await.result(bind(new Node(NodeSettings()), args.headOption.fold(10009)(_.toInt)), 30.seconds)
    println(s"stand-in node listening on 127.0.0.1:${binding.localAddress.getPort}")
  }
}
