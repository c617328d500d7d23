/*
 * Implements the Router gRPC client on top of Akka gRPC, turning Scala calls into remote calls on
 * one channel owned by a shared ClientState. Every RPC has a private factory that wraps its method
 * descriptor, the shared call options and the settings in a request builder. It also has two
 * public overloads: a no-argument one that returns that builder for the caller to adjust, and one
 * that takes the request and invokes the builder at once. Unary methods return a Future,
 * server-streaming ones a Source, and htlcInterceptor maps a Source of outgoing messages to a
 * Source of incoming ones. close and closed hand channel shutdown to the same ClientState.
 */
package dalnerex

import akka.actor.ClassicActorSystemProvider
import scala.concurrent.ExecutionContext
import akka.Done
import scala.concurrent.Future
import akka.NotUsed
import akka.grpc.internal.NettyClientUtils
import akka.grpc.internal.ClientState
import akka.grpc.GrpcClientSettings
import akka.grpc.scaladsl.{SingleResponseRequestBuilder, StreamResponseRequestBuilder}
import akka.event.Logging
import akka.stream.scaladsl.Source
import akka.grpc.AkkaGrpcGenerated
import akka.grpc.internal.{ ScalaServerStreamingRequestBuilder, ScalaUnaryRequestBuilder, InternalChannel}
import akka.grpc.internal.ScalaBidirectionalStreamingRequestBuilder

/**
 * The state built at construction (call options and client state) is shared by every RPC method,
 * so one instance serves all calls until close is called.
 */
@AkkaGrpcGenerated
final class DefaultRouterClient(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider) extends RouterClient {
  /**
   * The actor system's default dispatcher is made implicit in class scope, so any code here that
   * needs an ExecutionContext runs there rather than on a separately created pool.
   */
  implicit private val ex: ExecutionContext = sys.classicSystem.dispatcher
  /**
   * Call options are computed from the settings once, when the client is constructed, and are
   * reused by every request builder below.
   */
  private val options = NettyClientUtils.callOptions(settings)
  /**
   * ClientState owns the underlying channel and its lifecycle; its logger is tagged with this
   * class so channel log lines can be traced to the Router client.
   */
  private val clientState = new ClientState(settings, Logging(sys.classicSystem, classOf[DefaultRouterClient]))(sys)
  /**
   * The channel is a parameter rather than captured once, so each builder is bound to whatever
   * clientState.internalChannel returns at the moment of the call. The server-streaming builder
   * sends one request and yields a stream of responses.
   */
  private def sendPaymentV2RequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(
      Router.MethodDescriptors.sendPaymentV2Descriptor, channel, options, settings)
  private def trackPaymentV2RequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(
      Router.MethodDescriptors.trackPaymentV2Descriptor, channel, options, settings
    )
  /**
   * A unary builder sends one request and completes with a single response, which is why its
   * public overloads return a Future instead of a Source.
   */
  private def estimateRouteFeeRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Router.MethodDescriptors.estimateRouteFeeDescriptor, channel, options, settings)
  private def sendToRouteRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Router.MethodDescriptors.sendToRouteDescriptor, channel, options, settings)
  private def sendToRouteV2RequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Router.MethodDescriptors.sendToRouteV2Descriptor, channel, options, settings)
  private def resetMissionControlRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Router.MethodDescriptors.resetMissionControlDescriptor, channel, options, settings)
  private def queryMissionControlRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Router.MethodDescriptors.queryMissionControlDescriptor, channel, options, settings)
  /**
   * The method name keeps its x prefix exactly as the descriptor names it; the factory is
   * otherwise the same as the other unary ones.
   */
  private def xImportMissionControlRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Router.MethodDescriptors.xImportMissionControlDescriptor, channel, options, settings)
  private def getMissionControlConfigRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Router.MethodDescriptors.getMissionControlConfigDescriptor, channel, options, settings)
  private def setMissionControlConfigRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Router.MethodDescriptors.setMissionControlConfigDescriptor, channel, options, settings)
  private def queryProbabilityRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Router.MethodDescriptors.queryProbabilityDescriptor, channel, options, settings)
  private def buildRouteRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Router.MethodDescriptors.buildRouteDescriptor, channel, options, settings)
  /**
   * The same server-streaming pattern as sendPaymentV2: one subscription request opens a stream of
   * HtlcEvent messages.
   */
  private def subscribeHtlcEventsRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(
      Router.MethodDescriptors.subscribeHtlcEventsDescriptor, channel, options, settings)
  private def sendPaymentRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(
      Router.MethodDescriptors.sendPaymentDescriptor, channel, options, settings)
  private def trackPaymentRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(
      Router.MethodDescriptors.trackPaymentDescriptor, channel, options, settings)
  /**
   * This is the only bidirectional builder here: the request side is itself a stream, so both
   * directions stay open for as long as the caller's Source and the server's stream run.
   */
  private def htlcInterceptorRequestBuilder(channel: InternalChannel) =
    new ScalaBidirectionalStreamingRequestBuilder(
      Router.MethodDescriptors.htlcInterceptorDescriptor, channel, options, settings)
  private def updateChanStatusRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(
      Router.MethodDescriptors.updateChanStatusDescriptor, channel, options, settings)
  /**
   * The no-argument overload returns a fresh builder on each call, so settings changed on it apply
   * only to that builder and never to later calls.
   */
  override def sendPaymentV2(): StreamResponseRequestBuilder[SendPaymentRequest, lnrpc.Payment] = sendPaymentV2RequestBuilder(clientState.internalChannel)
  /**
   * This convenience overload is just builder-plus-invoke. The returned Source is lazy in the
   * usual Akka Streams sense and produces payment updates only once it is run.
   */
  def sendPaymentV2(in: SendPaymentRequest): Source[lnrpc.Payment, NotUsed] = sendPaymentV2().invoke(in)
  override def trackPaymentV2(): StreamResponseRequestBuilder[TrackPaymentRequest, lnrpc.Payment] = trackPaymentV2RequestBuilder(clientState.internalChannel)
  def trackPaymentV2(in: TrackPaymentRequest): Source[lnrpc.Payment, NotUsed] = trackPaymentV2().invoke(in)
  /**
   * A unary call: the returned builder completes its Future with one RouteFeeResponse or fails it
   * if the call fails.
   */
  override def estimateRouteFee(): SingleResponseRequestBuilder[RouteFeeRequest, RouteFeeResponse] = estimateRouteFeeRequestBuilder(clientState.internalChannel)
  def estimateRouteFee(in: RouteFeeRequest): Future[RouteFeeResponse] = estimateRouteFee().invoke(in)
  override def sendToRoute(): SingleResponseRequestBuilder[SendToRouteRequest, SendToRouteResponse] = sendToRouteRequestBuilder(clientState.internalChannel)
  def sendToRoute(in: SendToRouteRequest): Future[SendToRouteResponse] = sendToRoute().invoke(in)
  /**
   * It takes the same SendToRouteRequest as sendToRoute but answers with an lnrpc.HTLCAttempt
   * instead of a SendToRouteResponse.
   */
  override def sendToRouteV2(): SingleResponseRequestBuilder[SendToRouteRequest, lnrpc.HTLCAttempt] = sendToRouteV2RequestBuilder(clientState.internalChannel)
  def sendToRouteV2(in: SendToRouteRequest): Future[lnrpc.HTLCAttempt] = sendToRouteV2().invoke(in)
  override def resetMissionControl(): SingleResponseRequestBuilder[ResetMissionControlRequest, ResetMissionControlResponse] = resetMissionControlRequestBuilder(clientState.internalChannel)
  def resetMissionControl(in: ResetMissionControlRequest): Future[ResetMissionControlResponse] = resetMissionControl().invoke(in)
  override def queryMissionControl(): SingleResponseRequestBuilder[QueryMissionControlRequest, QueryMissionControlResponse] = queryMissionControlRequestBuilder(clientState.internalChannel)
  def queryMissionControl(in: QueryMissionControlRequest): Future[QueryMissionControlResponse] = queryMissionControl().invoke(in)
  override def xImportMissionControl(): SingleResponseRequestBuilder[XImportMissionControlRequest, XImportMissionControlResponse] = xImportMissionControlRequestBuilder(clientState.internalChannel)
  def xImportMissionControl(in: XImportMissionControlRequest): Future[XImportMissionControlResponse] = xImportMissionControl().invoke(in)
  override def getMissionControlConfig(): SingleResponseRequestBuilder[GetMissionControlConfigRequest, GetMissionControlConfigResponse] = getMissionControlConfigRequestBuilder(clientState.internalChannel)
  def getMissionControlConfig(in: GetMissionControlConfigRequest): Future[GetMissionControlConfigResponse] = getMissionControlConfig().invoke(in)
  override def setMissionControlConfig(): SingleResponseRequestBuilder[SetMissionControlConfigRequest, SetMissionControlConfigResponse] = setMissionControlConfigRequestBuilder(clientState.internalChannel)
  def setMissionControlConfig(in: SetMissionControlConfigRequest): Future[SetMissionControlConfigResponse] = setMissionControlConfig().invoke(in)
  override def queryProbability(): SingleResponseRequestBuilder[QueryProbabilityRequest, QueryProbabilityResponse] = queryProbabilityRequestBuilder(clientState.internalChannel)
  def queryProbability(in: QueryProbabilityRequest): Future[QueryProbabilityResponse] = queryProbability().invoke(in)
  override def buildRoute(): SingleResponseRequestBuilder[BuildRouteRequest, BuildRouteResponse] = buildRouteRequestBuilder(clientState.internalChannel)
  def buildRoute(in: BuildRouteRequest): Future[BuildRouteResponse] = buildRoute().invoke(in)
  /**
   * The no-argument form lets a caller prepare the subscription builder before any stream is
   * opened.
   */
  override def subscribeHtlcEvents(): StreamResponseRequestBuilder[SubscribeHtlcEventsRequest, HtlcEvent] = subscribeHtlcEventsRequestBuilder(clientState.internalChannel)
  def subscribeHtlcEvents(in: SubscribeHtlcEventsRequest): Source[HtlcEvent, NotUsed] = subscribeHtlcEvents().invoke(in)
  /**
   * It takes the same SendPaymentRequest as sendPaymentV2, but its stream carries PaymentStatus
   * values rather than lnrpc.Payment.
   */
  override def sendPayment(): StreamResponseRequestBuilder[SendPaymentRequest, PaymentStatus] = sendPaymentRequestBuilder(clientState.internalChannel)
  def sendPayment(in: SendPaymentRequest): Source[PaymentStatus, NotUsed] = sendPayment().invoke(in)
  override def trackPayment(): StreamResponseRequestBuilder[TrackPaymentRequest, PaymentStatus] = trackPaymentRequestBuilder(clientState.internalChannel)
  def trackPayment(in: TrackPaymentRequest): Source[PaymentStatus, NotUsed] = trackPayment().invoke(in)
  /**
   * The builder's input type is a whole Source of ForwardHtlcInterceptResponse, so invoke is given
   * a stream rather than a single message.
   */
  override def htlcInterceptor(): StreamResponseRequestBuilder[Source[ForwardHtlcInterceptResponse, NotUsed], ForwardHtlcInterceptRequest] = htlcInterceptorRequestBuilder(clientState.internalChannel)
  /**
   * The caller supplies a Source of ForwardHtlcInterceptResponse messages to send and gets back a
   * Source of ForwardHtlcInterceptRequest messages from the server. Both streams share one call,
   * so ending either side can end the exchange.
   */
  def htlcInterceptor(in: Source[ForwardHtlcInterceptResponse, NotUsed]): Source[ForwardHtlcInterceptRequest, NotUsed] = htlcInterceptor().invoke(in)
  /**
   * This is the last unary RPC; like the others it resolves the channel only when the builder is
   * created.
   */
  override def updateChanStatus(): SingleResponseRequestBuilder[UpdateChanStatusRequest, UpdateChanStatusResponse] = updateChanStatusRequestBuilder(clientState.internalChannel)
  def updateChanStatus(in: UpdateChanStatusRequest): Future[UpdateChanStatusResponse] = updateChanStatus().invoke(in)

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

/**
 * The companion's apply returns the RouterClient trait rather than the concrete class, so callers
 * depend only on that interface.
 */
@AkkaGrpcGenerated
object DefaultRouterClient {
  /**
   * Creates a [[RouterClient]] for the settings provided.
   */
  def apply(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider): RouterClient = new DefaultRouterClient(settings)(sys)
}
