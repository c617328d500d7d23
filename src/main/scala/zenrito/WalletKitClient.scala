/*
 * Declares the WalletKit service client as lifted calls: each method returns a single-response
 * request builder. Headers can be added to it before invoke sends the request and returns a Future
 * of the reply. None of these calls stream, and close and closed come from AkkaGrpcClient.
 */
package zenrito

import akka.grpc.AkkaGrpcGenerated
import akka.grpc.scaladsl.{AkkaGrpcClient, SingleResponseRequestBuilder}

/**
 * Client for the WalletKit service: the service's methods, and for each of them the lifted form that
 * returns a request builder, to which headers such as a macaroon can be added before `invoke`.
 */
@AkkaGrpcGenerated
trait WalletKitClient extends WalletKit with AkkaGrpcClient {
  def listUnspent(): SingleResponseRequestBuilder[ListUnspentRequest, ListUnspentResponse]
  def leaseOutput(): SingleResponseRequestBuilder[LeaseOutputRequest, LeaseOutputResponse]
  def releaseOutput(): SingleResponseRequestBuilder[ReleaseOutputRequest, ReleaseOutputResponse]
  def listLeases(): SingleResponseRequestBuilder[ListLeasesRequest, ListLeasesResponse]
  /**
   * Key derivation answers with branetro.KeyDescriptor, the Signer package's type, and the next
   * method takes a branetro.KeyLocator as its whole request.
   */
  def deriveNextKey(): SingleResponseRequestBuilder[KeyReq, branetro.KeyDescriptor]
  def deriveKey(): SingleResponseRequestBuilder[branetro.KeyLocator, branetro.KeyDescriptor]
  def nextAddr(): SingleResponseRequestBuilder[AddrRequest, AddrResponse]
  def listAccounts(): SingleResponseRequestBuilder[ListAccountsRequest, ListAccountsResponse]
  def importAccount(): SingleResponseRequestBuilder[ImportAccountRequest, ImportAccountResponse]
  def importPublicKey(): SingleResponseRequestBuilder[ImportPublicKeyRequest, ImportPublicKeyResponse]
  /**
   * The request is the Transaction message itself, not a wrapper type.
   */
  def publishTransaction(): SingleResponseRequestBuilder[Transaction, PublishResponse]
  def sendOutputs(): SingleResponseRequestBuilder[SendOutputsRequest, SendOutputsResponse]
  def estimateFee(): SingleResponseRequestBuilder[EstimateFeeRequest, EstimateFeeResponse]
  def pendingSweeps(): SingleResponseRequestBuilder[PendingSweepsRequest, PendingSweepsResponse]
  def bumpFee(): SingleResponseRequestBuilder[BumpFeeRequest, BumpFeeResponse]
  def listSweeps(): SingleResponseRequestBuilder[ListSweepsRequest, ListSweepsResponse]
  def labelTransaction(): SingleResponseRequestBuilder[LabelTransactionRequest, LabelTransactionResponse]
  /**
   * Each PSBT call has its own request and response pair, and the types do not link one call's
   * output to the next call's input.
   */
  def fundPsbt(): SingleResponseRequestBuilder[FundPsbtRequest, FundPsbtResponse]
  def signPsbt(): SingleResponseRequestBuilder[SignPsbtRequest, SignPsbtResponse]
  def finalizePsbt(): SingleResponseRequestBuilder[FinalizePsbtRequest, FinalizePsbtResponse]
}
