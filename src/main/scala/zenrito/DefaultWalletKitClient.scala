/*
 * Implements the WalletKitClient interface as an Akka gRPC client for the unary RPCs of the
 * zenrito.WalletKit service. Each RPC has a private factory that pairs its method descriptor from
 * WalletKit.MethodDescriptors with a channel, the shared call options and the settings. Each RPC
 * is exposed twice: a no-argument method returns a SingleResponseRequestBuilder, and a
 * one-argument overload invokes that builder at once and returns a Future. Every call takes its
 * channel from one ClientState, and close and closed delegate to that same state. The companion's
 * apply builds an instance but types it as the interface.
 */
package zenrito

import akka.actor.ClassicActorSystemProvider
import akka.grpc.{AkkaGrpcGenerated, GrpcClientSettings}
import akka.grpc.internal.{ClientState, NettyClientUtils, ScalaUnaryRequestBuilder}
import akka.grpc.scaladsl
import akka.Done
import scala.concurrent.{ExecutionContext, Future}
import akka.event.Logging
import branetro.KeyDescriptor
import branetro.KeyLocator

import zenrito.WalletKit.MethodDescriptors._

/**
 * gRPC client for [[zenrito.WalletKit]]
 */
@AkkaGrpcGenerated
final class DefaultWalletKitClient(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider)
    extends WalletKitClient {
  /**
   * The classic system's dispatcher is made implicit so it is in scope for everything created in
   * this class, including the request builders and the futures they return.
   */
  implicit private val ex: ExecutionContext = sys.classicSystem.dispatcher
  /**
   * Derived once from settings when the client is constructed, then passed unchanged to every
   * request builder rather than recomputed per call.
   */
  private val options = NettyClientUtils.callOptions(settings)
  /**
   * The single connection state shared by every RPC method below; the logger attached to it is
   * tagged with this class so its messages can be told apart from other clients on the same actor
   * system.
   */
  private val clientState = new ClientState(settings, Logging(sys.classicSystem, classOf[DefaultWalletKitClient]))

  /**
   * Each factory makes a new builder on every call, binding one RPC's descriptor to the channel it
   * is given plus the shared options and settings. The channel is a parameter, not a field, so the
   * builder uses whatever clientState.internalChannel returns at the moment the public method
   * runs.
   */
  private def listUnspentRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(listUnspentDescriptor, channel, options, settings)
  private def leaseOutputRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(leaseOutputDescriptor, channel, options, settings)
  private def releaseOutputRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(releaseOutputDescriptor, channel, options, settings)
  private def listLeasesRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(listLeasesDescriptor, channel, options, settings)
  private def deriveNextKeyRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(deriveNextKeyDescriptor, channel, options, settings)
  private def deriveKeyRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(deriveKeyDescriptor, channel, options, settings)
  private def nextAddrRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(nextAddrDescriptor, channel, options, settings)
  private def listAccountsRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(listAccountsDescriptor, channel, options, settings)
  private def importAccountRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(importAccountDescriptor, channel, options, settings)
  private def importPublicKeyRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(importPublicKeyDescriptor, channel, options, settings)
  private def publishTransactionRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(publishTransactionDescriptor, channel, options, settings)
  private def sendOutputsRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(sendOutputsDescriptor, channel, options, settings)
  private def estimateFeeRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(estimateFeeDescriptor, channel, options, settings)
  private def pendingSweepsRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(pendingSweepsDescriptor, channel, options, settings)
  private def bumpFeeRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(bumpFeeDescriptor, channel, options, settings)
  private def listSweepsRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(listSweepsDescriptor, channel, options, settings)
  private def labelTransactionRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(labelTransactionDescriptor, channel, options, settings)
  private def fundPsbtRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(fundPsbtDescriptor, channel, options, settings)
  private def signPsbtRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(signPsbtDescriptor, channel, options, settings)
  private def finalizePsbtRequestBuilder(channel: akka.grpc.internal.InternalChannel) =
    new ScalaUnaryRequestBuilder(finalizePsbtDescriptor, channel, options, settings)

  /**
   * The same two-method pattern repeats for every RPC below. The no-argument form hands back a
   * builder, so a caller can adjust that one request before calling invoke. The overload taking a
   * request is shorthand for the builder's invoke, so listUnspent(req) is exactly
   * listUnspent().invoke(req).
   */
  override def listUnspent(): scaladsl.SingleResponseRequestBuilder[ListUnspentRequest, ListUnspentResponse] =
    listUnspentRequestBuilder(clientState.internalChannel)

  /**
   * A new builder is made and used once for each call, so nothing set up for one request carries
   * over to the next.
   */
  def listUnspent(in: ListUnspentRequest): Future[ListUnspentResponse] =
    listUnspent().invoke(in)

  override def leaseOutput(): scaladsl.SingleResponseRequestBuilder[LeaseOutputRequest, LeaseOutputResponse] =
    leaseOutputRequestBuilder(clientState.internalChannel)

  /**
   * Leasing and releasing are separate RPCs; this client keeps no record of which outputs are
   * leased, so pairing leaseOutput with releaseOutput is left to the caller or the server.
   */
  def leaseOutput(in: LeaseOutputRequest): Future[LeaseOutputResponse] =
    leaseOutput().invoke(in)

  override def releaseOutput(): scaladsl.SingleResponseRequestBuilder[ReleaseOutputRequest, ReleaseOutputResponse] =
    releaseOutputRequestBuilder(clientState.internalChannel)

  def releaseOutput(in: ReleaseOutputRequest): Future[ReleaseOutputResponse] =
    releaseOutput().invoke(in)

  override def listLeases(): scaladsl.SingleResponseRequestBuilder[ListLeasesRequest, ListLeasesResponse] =
    listLeasesRequestBuilder(clientState.internalChannel)

  def listLeases(in: ListLeasesRequest): Future[ListLeasesResponse] =
    listLeases().invoke(in)

  /**
   * The response type comes from branetro, not zenrito. deriveNextKey and deriveKey therefore
   * both return the same KeyDescriptor type.
   */
  override def deriveNextKey(): scaladsl.SingleResponseRequestBuilder[KeyReq, KeyDescriptor] =
    deriveNextKeyRequestBuilder(clientState.internalChannel)

  /**
   * Returns the branetro KeyDescriptor as received; no zenrito wrapper is applied on the way back.
   */
  def deriveNextKey(in: KeyReq): Future[KeyDescriptor] =
    deriveNextKey().invoke(in)

  /**
   * The request is a branetro KeyLocator passed as it is, not wrapped in a zenrito request
   * message.
   */
  override def deriveKey(): scaladsl.SingleResponseRequestBuilder[KeyLocator, KeyDescriptor] =
    deriveKeyRequestBuilder(clientState.internalChannel)

  def deriveKey(in: KeyLocator): Future[KeyDescriptor] =
    deriveKey().invoke(in)

  /**
   * Each call sends a fresh request, and the client caches no address between calls, so any repeat
   * or reuse of addresses is decided by the server.
   */
  override def nextAddr(): scaladsl.SingleResponseRequestBuilder[AddrRequest, AddrResponse] =
    nextAddrRequestBuilder(clientState.internalChannel)

  def nextAddr(in: AddrRequest): Future[AddrResponse] =
    nextAddr().invoke(in)

  override def listAccounts(): scaladsl.SingleResponseRequestBuilder[ListAccountsRequest, ListAccountsResponse] =
    listAccountsRequestBuilder(clientState.internalChannel)

  def listAccounts(in: ListAccountsRequest): Future[ListAccountsResponse] =
    listAccounts().invoke(in)

  override def importAccount(): scaladsl.SingleResponseRequestBuilder[ImportAccountRequest, ImportAccountResponse] =
    importAccountRequestBuilder(clientState.internalChannel)

  def importAccount(in: ImportAccountRequest): Future[ImportAccountResponse] =
    importAccount().invoke(in)

  override def importPublicKey()
      : scaladsl.SingleResponseRequestBuilder[ImportPublicKeyRequest, ImportPublicKeyResponse] =
    importPublicKeyRequestBuilder(clientState.internalChannel)

  def importPublicKey(in: ImportPublicKeyRequest): Future[ImportPublicKeyResponse] =
    importPublicKey().invoke(in)

  /**
   * Like deriveKey, the request is a bare Transaction message sent as it is rather than wrapped in
   * a request type.
   */
  override def publishTransaction(): scaladsl.SingleResponseRequestBuilder[Transaction, PublishResponse] =
    publishTransactionRequestBuilder(clientState.internalChannel)

  def publishTransaction(in: Transaction): Future[PublishResponse] =
    publishTransaction().invoke(in)

  override def sendOutputs(): scaladsl.SingleResponseRequestBuilder[SendOutputsRequest, SendOutputsResponse] =
    sendOutputsRequestBuilder(clientState.internalChannel)

  def sendOutputs(in: SendOutputsRequest): Future[SendOutputsResponse] =
    sendOutputs().invoke(in)

  override def estimateFee(): scaladsl.SingleResponseRequestBuilder[EstimateFeeRequest, EstimateFeeResponse] =
    estimateFeeRequestBuilder(clientState.internalChannel)

  def estimateFee(in: EstimateFeeRequest): Future[EstimateFeeResponse] =
    estimateFee().invoke(in)

  override def pendingSweeps(): scaladsl.SingleResponseRequestBuilder[PendingSweepsRequest, PendingSweepsResponse] =
    pendingSweepsRequestBuilder(clientState.internalChannel)

  def pendingSweeps(in: PendingSweepsRequest): Future[PendingSweepsResponse] =
    pendingSweeps().invoke(in)

  override def bumpFee(): scaladsl.SingleResponseRequestBuilder[BumpFeeRequest, BumpFeeResponse] =
    bumpFeeRequestBuilder(clientState.internalChannel)

  /**
   * bumpFee does not consult pendingSweeps first; every RPC here is independent, and any check the
   * caller needs must be made as a separate call.
   */
  def bumpFee(in: BumpFeeRequest): Future[BumpFeeResponse] =
    bumpFee().invoke(in)

  override def listSweeps(): scaladsl.SingleResponseRequestBuilder[ListSweepsRequest, ListSweepsResponse] =
    listSweepsRequestBuilder(clientState.internalChannel)

  def listSweeps(in: ListSweepsRequest): Future[ListSweepsResponse] =
    listSweeps().invoke(in)

  override def labelTransaction()
      : scaladsl.SingleResponseRequestBuilder[LabelTransactionRequest, LabelTransactionResponse] =
    labelTransactionRequestBuilder(clientState.internalChannel)

  def labelTransaction(in: LabelTransactionRequest): Future[LabelTransactionResponse] =
    labelTransaction().invoke(in)

  /**
   * fundPsbt, signPsbt and finalizePsbt are three independent unary calls; the client does not
   * chain them or pass one response into the next, so any order between them is up to the caller.
   */
  override def fundPsbt(): scaladsl.SingleResponseRequestBuilder[FundPsbtRequest, FundPsbtResponse] =
    fundPsbtRequestBuilder(clientState.internalChannel)

  def fundPsbt(in: FundPsbtRequest): Future[FundPsbtResponse] =
    fundPsbt().invoke(in)

  override def signPsbt(): scaladsl.SingleResponseRequestBuilder[SignPsbtRequest, SignPsbtResponse] =
    signPsbtRequestBuilder(clientState.internalChannel)

  def signPsbt(in: SignPsbtRequest): Future[SignPsbtResponse] =
    signPsbt().invoke(in)

  override def finalizePsbt(): scaladsl.SingleResponseRequestBuilder[FinalizePsbtRequest, FinalizePsbtResponse] =
    finalizePsbtRequestBuilder(clientState.internalChannel)

  def finalizePsbt(in: FinalizePsbtRequest): Future[FinalizePsbtResponse] =
    finalizePsbt().invoke(in)

  /**
   * Initiates a graceful shutdown of the client.
   */
  override def close(): Future[Done] =
    // Closes the one ClientState behind every RPC method, so it shuts down the shared connection
    // for all of them at once, not for a single call.
    clientState.close()

  /**
   * Returns a Future that completes once the client's connection is shut down.
   */
  override def closed: Future[Done] =
    // Each access calls clientState.closed() afresh rather than storing the future in a field.
    clientState.closed()
}

/**
 * Companion providing a factory for the client.
 */
@AkkaGrpcGenerated
object DefaultWalletKitClient {

  /**
   * Creates a [[DefaultWalletKitClient]] from settings.
   */
  def apply(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider): WalletKitClient =
    // Each call builds a separate client with its own ClientState and connection, so callers that
    // want to share one connection should keep and reuse the returned instance; the result is
    // typed as WalletKitClient so callers depend only on the interface.
    new DefaultWalletKitClient(settings)
}
