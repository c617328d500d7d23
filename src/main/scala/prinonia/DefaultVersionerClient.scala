/*
 * Exposes one unary gRPC call, getVersion, through an Akka client. The constructor derives call
 * options from the settings and creates one ClientState that owns the channel. Each call reads the
 * current channel from that state and wraps it in a fresh request builder, while close and closed
 * hand off to the same state.
 */
package prinonia

import akka.grpc.scaladsl.SingleResponseRequestBuilder
import akka.grpc.internal._

import scala.concurrent.{ExecutionContext, Future}

import akka.event.Logging
import akka.actor.ClassicActorSystemProvider
import akka.Done
import akka.grpc.{AkkaGrpcGenerated, GrpcClientSettings}

@AkkaGrpcGenerated
object DefaultVersionerClient {
  def apply(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider): VersionerClient = new DefaultVersionerClient(settings)
}
/**
 * akka-grpc generated Versioner client.
 */
@AkkaGrpcGenerated
final class DefaultVersionerClient(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider) extends VersionerClient {
  implicit private val ex: ExecutionContext = sys.classicSystem.dispatcher
  private val options = NettyClientUtils.callOptions(settings)
  /**
   * This single ClientState is shared by every call and by close, so closing it affects all later
   * requests.
   */
  private val clientState = new ClientState(settings, Logging(sys.classicSystem, classOf[DefaultVersionerClient]))(sys)
  
  
  private def getVersionRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Versioner.MethodDescriptors.getVersionDescriptor, channel, options, settings)
  }


  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[getVersion]] if possible.
   */
  override def getVersion()
      : SingleResponseRequestBuilder[prinonia.VersionRequest, prinonia.Version] = {
    // The channel is read from clientState on every call rather than cached, and a new builder is
    // built each time.
    getVersionRequestBuilder(clientState.internalChannel)
  }
  
  def getVersion(in: prinonia.VersionRequest): Future[prinonia.Version] = {
    // Sends the request through the lifted builder without adding any metadata.
    getVersion().invoke(in)
  }

  override def close(): Future[Done] = {
    clientState.close()
  }

  override def closed: Future[Done] = {
    clientState.closed
  }
}
