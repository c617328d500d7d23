/*
 * Wraps a gRPC Invoices service in one server-streaming call and four unary calls.
 * subscribeSingleInvoice yields an Akka Source of lnrpc.Invoice updates. cancelInvoice,
 * addHoldInvoice, settleInvoice and lookupInvoiceV2 each return a Future of one response, and
 * lookupInvoiceV2 also answers with an lnrpc.Invoice. Every public no-argument method builds a new
 * request builder from the client state's current channel, the shared call options and the
 * settings. Its one-argument twin invokes that builder.
 */
package lorvemex

import akka.grpc.internal._
import akka.grpc.scaladsl.{SingleResponseRequestBuilder, StreamResponseRequestBuilder}
import io.grpc.CallOptions
import scala.concurrent.ExecutionContext

/**
 * gRPC client for Invoices
 */
@akka.grpc.AkkaGrpcGenerated
final class DefaultInvoicesClient(settings: akka.grpc.GrpcClientSettings)(implicit sys: akka.actor.ClassicActorSystemProvider)
  extends InvoicesClient {
  /**
   * Implicit dispatcher of the classic actor system, used wherever this class needs an
   * ExecutionContext.
   */
  implicit private val ex: ExecutionContext = sys.classicSystem.dispatcher

  /**
   * Taken once from the settings and reused by all five builders.
   */
  private val options: CallOptions = akka.grpc.internal.NettyClientUtils.callOptions(settings)
  /**
   * Owns the connection; builders read their channel from it when created, and close and closed
   * forward to it.
   */
  private val clientState: ClientState = new akka.grpc.internal.ClientState(settings, akka.event.Logging(sys.classicSystem, classOf[DefaultInvoicesClient]))

  /**
   * Uses the server-streaming builder because this descriptor returns many invoices per request,
   * while the four factories below build unary builders.
   */
  private def subscribeSingleInvoiceRequestBuilder(channel: InternalChannel): ScalaServerStreamingRequestBuilder[SubscribeSingleInvoiceRequest, lnrpc.Invoice] =
    new ScalaServerStreamingRequestBuilder(Invoices.MethodDescriptors.subscribeSingleInvoiceDescriptor, channel, options, settings)
  private def cancelInvoiceRequestBuilder(channel: InternalChannel): ScalaUnaryRequestBuilder[CancelInvoiceMsg, CancelInvoiceResp] =
    new ScalaUnaryRequestBuilder(Invoices.MethodDescriptors.cancelInvoiceDescriptor, channel, options, settings)
  private def addHoldInvoiceRequestBuilder(channel: InternalChannel): ScalaUnaryRequestBuilder[AddHoldInvoiceRequest, AddHoldInvoiceResp] =
    new ScalaUnaryRequestBuilder(Invoices.MethodDescriptors.addHoldInvoiceDescriptor, channel, options, settings)
  private def settleInvoiceRequestBuilder(channel: InternalChannel): ScalaUnaryRequestBuilder[SettleInvoiceMsg, SettleInvoiceResp] =
    new ScalaUnaryRequestBuilder(Invoices.MethodDescriptors.settleInvoiceDescriptor, channel, options, settings)
  /**
   * Its response type is lnrpc.Invoice from the lnrpc package, not a type local to this package.
   */
  private def lookupInvoiceV2RequestBuilder(channel: InternalChannel): ScalaUnaryRequestBuilder[LookupInvoiceMsg, lnrpc.Invoice] =
    new ScalaUnaryRequestBuilder(Invoices.MethodDescriptors.lookupInvoiceV2Descriptor, channel, options, settings)

  /**
   * A new builder per call, so per-call headers or options do not carry over between calls.
   */
  override def subscribeSingleInvoice(): StreamResponseRequestBuilder[SubscribeSingleInvoiceRequest, lnrpc.Invoice] =
    subscribeSingleInvoiceRequestBuilder(clientState.internalChannel)
  /**
   * Same as subscribeSingleInvoice().invoke(in). The Source is a blueprint and does nothing until
   * it is materialized.
   */
  def subscribeSingleInvoice(in: SubscribeSingleInvoiceRequest): akka.stream.scaladsl.Source[lnrpc.Invoice, akka.NotUsed] = this.subscribeSingleInvoice().invoke(in)
  override def cancelInvoice(): SingleResponseRequestBuilder[CancelInvoiceMsg, CancelInvoiceResp] =
    cancelInvoiceRequestBuilder(clientState.internalChannel)
  def cancelInvoice(in: CancelInvoiceMsg): scala.concurrent.Future[CancelInvoiceResp] = this.cancelInvoice().invoke(in)
  override def addHoldInvoice(): SingleResponseRequestBuilder[AddHoldInvoiceRequest, AddHoldInvoiceResp] =
    addHoldInvoiceRequestBuilder(clientState.internalChannel)
  def addHoldInvoice(in: AddHoldInvoiceRequest): scala.concurrent.Future[AddHoldInvoiceResp] = this.addHoldInvoice().invoke(in)
  override def settleInvoice(): SingleResponseRequestBuilder[SettleInvoiceMsg, SettleInvoiceResp] =
    settleInvoiceRequestBuilder(clientState.internalChannel)
  def settleInvoice(in: SettleInvoiceMsg): scala.concurrent.Future[SettleInvoiceResp] = this.settleInvoice().invoke(in)
  override def lookupInvoiceV2(): SingleResponseRequestBuilder[LookupInvoiceMsg, lnrpc.Invoice] =
    lookupInvoiceV2RequestBuilder(clientState.internalChannel)
  /**
   * The Future completes with the single invoice found, or fails if the call fails.
   */
  def lookupInvoiceV2(in: LookupInvoiceMsg): scala.concurrent.Future[lnrpc.Invoice] = this.lookupInvoiceV2().invoke(in)

  /**
   * Delegates to the shared client state; closed completes when that state has closed.
   */
  override def close(): scala.concurrent.Future[akka.Done] = clientState.close()
  override def closed: scala.concurrent.Future[akka.Done] = clientState.closed

}

/**
 * Factory object; apply returns the InvoicesClient trait type, so callers depend on the trait
 * rather than on this class.
 */
@akka.grpc.AkkaGrpcGenerated
object DefaultInvoicesClient {

  /** Scala API - create a client instance */
  def apply(settings: akka.grpc.GrpcClientSettings)(implicit sys: akka.actor.ClassicActorSystemProvider): InvoicesClient = new DefaultInvoicesClient(settings)
}
