/*
 * Wraps a gRPC State service. subscribeState returns a server stream of state responses as an Akka
 * Source, and getState is a unary call answered by a Future. Each no-argument method wraps the
 * client state's current channel, the shared call options and the settings in a new builder for
 * its method descriptor. Each one-argument overload simply invokes that builder. close and closed
 * forward to the client state.
 */
package lnrpc

import akka.grpc.internal._
import akka.grpc.scaladsl.{SingleResponseRequestBuilder, StreamResponseRequestBuilder}
import io.grpc.CallOptions
import scala.concurrent.ExecutionContext

/**
 * gRPC client for State
 */
@akka.grpc.AkkaGrpcGenerated
final class DefaultStateClient(settings: akka.grpc.GrpcClientSettings)(implicit sys: akka.actor.ClassicActorSystemProvider)
  extends StateClient {
  /**
   * The classic system's dispatcher, made implicit for any code here that needs an
   * ExecutionContext.
   */
  implicit private val ex: ExecutionContext = sys.classicSystem.dispatcher

  private val options: CallOptions = akka.grpc.internal.NettyClientUtils.callOptions(settings)
  /**
   * Holds the channel that every builder below is created against. The logger is tagged with this
   * class.
   */
  private val clientState: ClientState = new akka.grpc.internal.ClientState(settings, akka.event.Logging(sys.classicSystem, classOf[DefaultStateClient]))

  private def subscribeStateRequestBuilder(channel: InternalChannel): ScalaServerStreamingRequestBuilder[SubscribeStateRequest, SubscribeStateResponse] =
    new ScalaServerStreamingRequestBuilder(State.MethodDescriptors.subscribeStateDescriptor, channel, options, settings)
  private def getStateRequestBuilder(channel: InternalChannel): ScalaUnaryRequestBuilder[GetStateRequest, GetStateResponse] =
    new ScalaUnaryRequestBuilder(State.MethodDescriptors.getStateDescriptor, channel, options, settings)

  override def subscribeState(): StreamResponseRequestBuilder[SubscribeStateRequest, SubscribeStateResponse] =
    subscribeStateRequestBuilder(clientState.internalChannel)
  def subscribeState(in: SubscribeStateRequest): akka.stream.scaladsl.Source[SubscribeStateResponse, akka.NotUsed] = this.subscribeState().invoke(in)
  override def getState(): SingleResponseRequestBuilder[GetStateRequest, GetStateResponse] =
    getStateRequestBuilder(clientState.internalChannel)
  /**
   * The Future completes with the single response, or fails if the call fails.
   */
  def getState(in: GetStateRequest): scala.concurrent.Future[GetStateResponse] = this.getState().invoke(in)

  override def close(): scala.concurrent.Future[akka.Done] = clientState.close()
  override def closed: scala.concurrent.Future[akka.Done] = clientState.closed

}

@akka.grpc.AkkaGrpcGenerated
object DefaultStateClient {

  /** Scala API - create a client instance */
  def apply(settings: akka.grpc.GrpcClientSettings)(implicit sys: akka.actor.ClassicActorSystemProvider): StateClient = new DefaultStateClient(settings)
}
