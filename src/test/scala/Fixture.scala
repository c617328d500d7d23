import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

import akka.actor.ActorSystem
import akka.grpc.GrpcClientSettings
import io.grpc.{Status, StatusRuntimeException}
import org.junit.Assert._
import stubs.{Node, NodeSettings, StandInNode}

/** Starts stand-in nodes in this process, each on a free port, for the tests. */
object Fixture {
  implicit val system: ActorSystem = ActorSystem("tests", StandInNode.config)

  def start(settings: NodeSettings = NodeSettings()): (Node, GrpcClientSettings) = {
    val node = new Node(settings)
    val binding = await(StandInNode.bind(node, 0))
    (node, GrpcClientSettings.connectToServiceAt("127.0.0.1", binding.localAddress.getPort).withTls(false))
  }

  def await[T](f: Future[T]): T = Await.result(f, 10.seconds)

  /** Waits until the node has a subscriber on a stream, so that what follows reaches it. */
  def subscribed(topic: Node#Topic[_], count: Int = 1): Unit = {
    val end = System.currentTimeMillis + 10000
    while (topic.subscribers < count && System.currentTimeMillis < end) Thread.sleep(10)
  }

  def fails(code: Status.Code, call: => Future[_]): Unit =
    try { await(call); fail(s"expected $code") }
    catch { case e: StatusRuntimeException => assertEquals(e.getMessage, code, e.getStatus.getCode) }
}
