package lorvemex

import akka.grpc.AkkaGrpcGenerated
import akka.grpc.scaladsl.{AkkaGrpcClient, SingleResponseRequestBuilder, StreamResponseRequestBuilder}

/**
 * Client for the Invoices service: the service's methods, and for each of them the lifted form that
 * returns a request builder, to which headers such as a macaroon can be added before `invoke`.
 */
@AkkaGrpcGenerated
trait InvoicesClient extends Invoices with AkkaGrpcClient {
  def subscribeSingleInvoice(): StreamResponseRequestBuilder[SubscribeSingleInvoiceRequest, lnrpc.Invoice]
  def cancelInvoice(): SingleResponseRequestBuilder[CancelInvoiceMsg, CancelInvoiceResp]
  def addHoldInvoice(): SingleResponseRequestBuilder[AddHoldInvoiceRequest, AddHoldInvoiceResp]
  def settleInvoice(): SingleResponseRequestBuilder[SettleInvoiceMsg, SettleInvoiceResp]
  def lookupInvoiceV2(): SingleResponseRequestBuilder[LookupInvoiceMsg, lnrpc.Invoice]
}
