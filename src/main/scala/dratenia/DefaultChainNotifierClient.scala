/*
 * Wraps a gRPC ChainNotifier service in three server-streaming calls, which deliver confirmation
 * events, spend events and block epochs. Each no-argument method reads the channel currently held
 * by the shared client state. It combines that channel with the shared call options and settings
 * into a new request builder bound to one method descriptor. The one-argument overload invokes
 * that builder and returns an Akka Source of events. The companion apply is the factory and
 * returns the ChainNotifierClient trait type.
 */
package dratenia

import akka.grpc.internal._
import akka.grpc.scaladsl.StreamResponseRequestBuilder
import io.grpc.CallOptions
import scala.concurrent.ExecutionContext

/**
 * gRPC client for ChainNotifier
 */
@akka.grpc.AkkaGrpcGenerated
final class DefaultChainNotifierClient(settings: akka.grpc.GrpcClientSettings)(implicit sys: akka.actor.ClassicActorSystemProvider)
  extends ChainNotifierClient {
  /**
   * The classic actor system's dispatcher, made implicit so that code in this class needing an
   * ExecutionContext runs its callbacks on it.
   */
  implicit private val ex: ExecutionContext = sys.classicSystem.dispatcher

  /**
   * Computed once from the settings and passed to every request builder this client creates, so
   * all calls start from the same options.
   */
  private val options: CallOptions = akka.grpc.internal.NettyClientUtils.callOptions(settings)
  /**
   * Owns the connection to the server and logs under this class. Each builder takes its channel
   * from here when it is built, and close and closed both forward here.
   */
  private val clientState: ClientState = new akka.grpc.internal.ClientState(settings, akka.event.Logging(sys.classicSystem, classOf[DefaultChainNotifierClient]))

  private def registerConfirmationsNtfnRequestBuilder(channel: InternalChannel): ScalaServerStreamingRequestBuilder[ConfRequest, ConfEvent] =
    new ScalaServerStreamingRequestBuilder(ChainNotifier.MethodDescriptors.registerConfirmationsNtfnDescriptor, channel, options, settings)
  private def registerSpendNtfnRequestBuilder(channel: InternalChannel): ScalaServerStreamingRequestBuilder[SpendRequest, SpendEvent] =
    new ScalaServerStreamingRequestBuilder(ChainNotifier.MethodDescriptors.registerSpendNtfnDescriptor, channel, options, settings)
  private def registerBlockEpochNtfnRequestBuilder(channel: InternalChannel): ScalaServerStreamingRequestBuilder[BlockEpoch, BlockEpoch] =
    new ScalaServerStreamingRequestBuilder(ChainNotifier.MethodDescriptors.registerBlockEpochNtfnDescriptor, channel, options, settings)

  /**
   * Returns a new builder on each call, so per-call additions such as headers stay on the builder
   * they were added to and do not reach later calls.
   */
  override def registerConfirmationsNtfn(): StreamResponseRequestBuilder[ConfRequest, ConfEvent] =
    registerConfirmationsNtfnRequestBuilder(clientState.internalChannel)
  /**
   * Same as registerConfirmationsNtfn().invoke(in). Like any Akka Source, the result is a
   * blueprint and does nothing until it is materialized.
   */
  def registerConfirmationsNtfn(in: ConfRequest): akka.stream.scaladsl.Source[ConfEvent, akka.NotUsed] = this.registerConfirmationsNtfn().invoke(in)
  override def registerSpendNtfn(): StreamResponseRequestBuilder[SpendRequest, SpendEvent] =
    registerSpendNtfnRequestBuilder(clientState.internalChannel)
  def registerSpendNtfn(in: SpendRequest): akka.stream.scaladsl.Source[SpendEvent, akka.NotUsed] = this.registerSpendNtfn().invoke(in)
  override def registerBlockEpochNtfn(): StreamResponseRequestBuilder[BlockEpoch, BlockEpoch] =
    registerBlockEpochNtfnRequestBuilder(clientState.internalChannel)
  def registerBlockEpochNtfn(in: BlockEpoch): akka.stream.scaladsl.Source[BlockEpoch, akka.NotUsed] = this.registerBlockEpochNtfn().invoke(in)

  override def close(): scala.concurrent.Future[akka.Done] = clientState.close()
  override def closed: scala.concurrent.Future[akka.Done] = clientState.closed

}

@akka.grpc.AkkaGrpcGenerated
object DefaultChainNotifierClient {

  /** Scala API - create a client instance */
  def apply(settings: akka.grpc.GrpcClientSettings)(implicit sys: akka.actor.ClassicActorSystemProvider): ChainNotifierClient = new DefaultChainNotifierClient(settings)
}
