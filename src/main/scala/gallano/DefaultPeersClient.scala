package gallano

import akka.actor.ClassicActorSystemProvider
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import akka.grpc.internal.NettyClientUtils
import akka.grpc.internal.ClientState
import akka.grpc.GrpcClientSettings
import akka.grpc.scaladsl.SingleResponseRequestBuilder
import akka.event.Logging
import akka.Done
import akka.grpc.AkkaGrpcGenerated
import akka.grpc.internal.{ ScalaUnaryRequestBuilder, InternalChannel}

/**
 * Every call made through this client shares one ClientState, so close ends all of them together.
 */
@AkkaGrpcGenerated
final class DefaultPeersClient(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider) extends PeersClient {
  implicit private val ex: ExecutionContext = sys.classicSystem.dispatcher
  private val options = NettyClientUtils.callOptions(settings)
  /**
   * Owns the channel that every request builder uses; close and closed both delegate to it.
   */
  private val clientState = new ClientState(settings, Logging(sys.classicSystem, classOf[DefaultPeersClient]))(sys)
  /**
   * A def, not a val, so each call gets a fresh builder bound to the channel read at that moment.
   */
  private def updateNodeAnnouncementRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Peers.MethodDescriptors.updateNodeAnnouncementDescriptor, channel, options, settings)
  /**
   * Returns the builder so a caller can adjust the request before invoking it; the overload below
   * invokes it directly with one message.
   */
  override def updateNodeAnnouncement(): SingleResponseRequestBuilder[NodeAnnouncementUpdateRequest, NodeAnnouncementUpdateResponse] = updateNodeAnnouncementRequestBuilder(clientState.internalChannel)
  def updateNodeAnnouncement(in: NodeAnnouncementUpdateRequest): Future[NodeAnnouncementUpdateResponse] = updateNodeAnnouncement().invoke(in)

  /**
   * Initiates a shutdown in which preexisting and new calls are rejected.
   */
  override def close(): Future[akka.Done] = clientState.close()

  /**
   * Returns a [[Future]] that is completed successfully when [[close]] has been called,
   * all requests are complete, and the underlying transport has shut down.
   */
  override def closed: Future[Done] = clientState.closed()

}

@AkkaGrpcGenerated
object DefaultPeersClient {
  /**
   * Creates a [[PeersClient]] for the settings provided.
   */
  def apply(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider): PeersClient = new DefaultPeersClient(settings)(sys)
}
