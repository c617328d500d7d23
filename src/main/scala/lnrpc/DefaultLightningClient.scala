package lnrpc

import Lightning.MethodDescriptors._
import akka.actor.ClassicActorSystemProvider
import akka.event.Logging
import akka.grpc.AkkaGrpcGenerated
import akka.grpc.GrpcClientSettings
import akka.grpc.internal._
import akka.grpc.scaladsl.{ SingleResponseRequestBuilder, StreamResponseRequestBuilder }
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

/** Generated implementation of [[lnrpc.LightningClient]] */
@AkkaGrpcGenerated
final class DefaultLightningClient (
  settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider)
    extends lnrpc.LightningClient {

  /**
   * Every request builder picks up the classic system's dispatcher implicitly as `ex`, not looked
   * up per call. So the Futures and stream stages behind all RPCs of this client share that
   * one pool. Long blocking work in callbacks on those Futures competes with the rest of the actor
   * system.
   */
  private implicit val ex: ExecutionContext = sys.classicSystem.dispatcher
  /**
   * The call options are derived from `settings` once, when the client is constructed. Every RPC
   * below reuses the same instance, so all methods share one set of per-call options.
   */
  private val options = NettyClientUtils.callOptions(settings)
  /**
   * ClientState is created eagerly in the constructor, so building a client already sets up its
   * channel state. It owns the underlying channel: `close()` and `closed` at the bottom only
   * delegate to it. The logger is tagged with this class, so its log lines appear under
   * DefaultLightningClient.
   */
  private val clientState = new ClientState(settings, Logging(sys.classicSystem, classOf[DefaultLightningClient]))(sys)

  /**
   * Each builder factory is a `def`, so every call constructs a fresh builder bound to whatever
   * `clientState.internalChannel` returns at that moment. Nothing is cached between calls. All
   * builders share `options` and `settings`, and take `ex` implicitly. The builder class (unary, server-streaming or
   * bidirectional) must agree with the builder type the matching public method declares, or that
   * method will not compile.
   */
  private def walletBalanceRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(walletBalanceDescriptor, channel, options, settings)

  private def channelBalanceRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(channelBalanceDescriptor, channel, options, settings)

  private def getTransactionsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(getTransactionsDescriptor, channel, options, settings)

  private def estimateFeeRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(estimateFeeDescriptor, channel, options, settings)

  private def sendCoinsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(sendCoinsDescriptor, channel, options, settings)

  private def listUnspentRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(listUnspentDescriptor, channel, options, settings)

  /**
   * Server-streaming builder: one request message in, a Source of responses out. Used by the
   * subscribe* methods, openChannel and closeChannel.
   */
  private def subscribeTransactionsRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(subscribeTransactionsDescriptor, channel, options, settings)

  private def sendManyRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(sendManyDescriptor, channel, options, settings)

  private def newAddressRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(newAddressDescriptor, channel, options, settings)

  private def signMessageRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(signMessageDescriptor, channel, options, settings)

  private def verifyMessageRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(verifyMessageDescriptor, channel, options, settings)

  private def connectPeerRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(connectPeerDescriptor, channel, options, settings)

  private def disconnectPeerRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(disconnectPeerDescriptor, channel, options, settings)

  private def listPeersRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(listPeersDescriptor, channel, options, settings)

  private def subscribePeerEventsRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(subscribePeerEventsDescriptor, channel, options, settings)

  private def getInfoRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(getInfoDescriptor, channel, options, settings)

  private def getRecoveryInfoRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(getRecoveryInfoDescriptor, channel, options, settings)

  private def pendingChannelsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(pendingChannelsDescriptor, channel, options, settings)

  private def listChannelsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(listChannelsDescriptor, channel, options, settings)

  private def subscribeChannelEventsRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(subscribeChannelEventsDescriptor, channel, options, settings)

  private def closedChannelsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(closedChannelsDescriptor, channel, options, settings)

  private def openChannelSyncRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(openChannelSyncDescriptor, channel, options, settings)

  private def openChannelRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(openChannelDescriptor, channel, options, settings)

  private def batchOpenChannelRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(batchOpenChannelDescriptor, channel, options, settings)

  private def fundingStateStepRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(fundingStateStepDescriptor, channel, options, settings)

  /**
   * Bidirectional builder: the request type is itself a Source, so the whole input stream is
   * handed over at once rather than message by message. The matching public method returns a
   * StreamResponseRequestBuilder whose first type parameter is that Source type.
   */
  private def channelAcceptorRequestBuilder(channel: InternalChannel) =
    new ScalaBidirectionalStreamingRequestBuilder(channelAcceptorDescriptor, channel, options, settings)

  private def closeChannelRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(closeChannelDescriptor, channel, options, settings)

  private def abandonChannelRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(abandonChannelDescriptor, channel, options, settings)

  /**
   * Bidirectional like channelAcceptor, but here the input carries SendRequest values and the
   * output SendResponse values. Its unary counterpart, sendPaymentSync, uses the same two message
   * types.
   */
  private def sendPaymentRequestBuilder(channel: InternalChannel) =
    new ScalaBidirectionalStreamingRequestBuilder(sendPaymentDescriptor, channel, options, settings)

  private def sendPaymentSyncRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(sendPaymentSyncDescriptor, channel, options, settings)

  private def sendToRouteRequestBuilder(channel: InternalChannel) =
    new ScalaBidirectionalStreamingRequestBuilder(sendToRouteDescriptor, channel, options, settings)

  private def sendToRouteSyncRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(sendToRouteSyncDescriptor, channel, options, settings)

  private def addInvoiceRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(addInvoiceDescriptor, channel, options, settings)

  private def listInvoicesRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(listInvoicesDescriptor, channel, options, settings)

  private def lookupInvoiceRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(lookupInvoiceDescriptor, channel, options, settings)

  private def subscribeInvoicesRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(subscribeInvoicesDescriptor, channel, options, settings)

  private def decodePayReqRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(decodePayReqDescriptor, channel, options, settings)

  private def listPaymentsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(listPaymentsDescriptor, channel, options, settings)

  private def deletePaymentRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(deletePaymentDescriptor, channel, options, settings)

  private def deleteAllPaymentsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(deleteAllPaymentsDescriptor, channel, options, settings)

  private def describeGraphRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(describeGraphDescriptor, channel, options, settings)

  private def getNodeMetricsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(getNodeMetricsDescriptor, channel, options, settings)

  private def getChanInfoRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(getChanInfoDescriptor, channel, options, settings)

  private def getNodeInfoRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(getNodeInfoDescriptor, channel, options, settings)

  private def queryRoutesRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(queryRoutesDescriptor, channel, options, settings)

  private def getNetworkInfoRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(getNetworkInfoDescriptor, channel, options, settings)

  private def stopDaemonRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(stopDaemonDescriptor, channel, options, settings)

  private def subscribeChannelGraphRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(subscribeChannelGraphDescriptor, channel, options, settings)

  private def debugLevelRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(debugLevelDescriptor, channel, options, settings)

  private def feeReportRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(feeReportDescriptor, channel, options, settings)

  private def updateChannelPolicyRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(updateChannelPolicyDescriptor, channel, options, settings)

  private def forwardingHistoryRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(forwardingHistoryDescriptor, channel, options, settings)

  private def exportChannelBackupRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(exportChannelBackupDescriptor, channel, options, settings)

  private def exportAllChannelBackupsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(exportAllChannelBackupsDescriptor, channel, options, settings)

  private def verifyChanBackupRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(verifyChanBackupDescriptor, channel, options, settings)

  private def restoreChannelBackupsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(restoreChannelBackupsDescriptor, channel, options, settings)

  private def subscribeChannelBackupsRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(subscribeChannelBackupsDescriptor, channel, options, settings)

  private def bakeMacaroonRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(bakeMacaroonDescriptor, channel, options, settings)

  private def listMacaroonIDsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(listMacaroonIDsDescriptor, channel, options, settings)

  private def deleteMacaroonIDRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(deleteMacaroonIDDescriptor, channel, options, settings)

  private def listPermissionsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(listPermissionsDescriptor, channel, options, settings)

  private def checkMacaroonPermissionsRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(checkMacaroonPermissionsDescriptor, channel, options, settings)

  /**
   * The last bidirectional builder; its input and output message types are swapped in the same way
   * as channelAcceptor's.
   */
  private def registerRPCMiddlewareRequestBuilder(channel: InternalChannel) =
    new ScalaBidirectionalStreamingRequestBuilder(registerRPCMiddlewareDescriptor, channel, options, settings)

  private def sendCustomMessageRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(sendCustomMessageDescriptor, channel, options, settings)

  private def subscribeCustomMessagesRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(subscribeCustomMessagesDescriptor, channel, options, settings)

  /**
   * Lightning RPC
   *
   * lncli: `walletbalance`
   * WalletBalance returns total unspent outputs (confirmed and unconfirmed), all
   * confirmed unspent outputs and all unconfirmed unspent outputs under control
   * by the wallet. This method can be modified by having the request specify
   * only witness outputs should be factored into the final output sum.
   */
  override def walletBalance(): SingleResponseRequestBuilder[lnrpc.WalletBalanceRequest, lnrpc.WalletBalanceResponse] = walletBalanceRequestBuilder(clientState.internalChannel)
  /**
   * This overload and the ones like it build a new request builder and invoke it with default
   * metadata. To attach headers, use the no-argument form and configure the builder before
   * `invoke`.
   */
  def walletBalance(in: lnrpc.WalletBalanceRequest): Future[lnrpc.WalletBalanceResponse] = walletBalance().invoke(in)

  /**
   * lncli: `channelbalance`
   * ChannelBalance returns a report on the total funds across all open channels,
   * categorized in local/remote, pending local/remote and unsettled local/remote
   * balances.
   */
  override def channelBalance(): SingleResponseRequestBuilder[lnrpc.ChannelBalanceRequest, lnrpc.ChannelBalanceResponse] = channelBalanceRequestBuilder(clientState.internalChannel)
  def channelBalance(in: lnrpc.ChannelBalanceRequest): Future[lnrpc.ChannelBalanceResponse] = channelBalance().invoke(in)

  /**
   * lncli: `listchaintxns`
   * GetTransactions returns a list describing all the known transactions
   * relevant to the wallet.
   */
  override def getTransactions(): SingleResponseRequestBuilder[lnrpc.GetTransactionsRequest, lnrpc.TransactionDetails] = getTransactionsRequestBuilder(clientState.internalChannel)
  /**
   * Uses the same request type as subscribeTransactions; only the response shape differs.
   */
  def getTransactions(in: lnrpc.GetTransactionsRequest): Future[lnrpc.TransactionDetails] = getTransactions().invoke(in)

  /**
   * lncli: `estimatefee`
   * EstimateFee asks the chain backend to estimate the fee rate/total fee
   * required to confirm a Bitcoin transaction within the target number of
   * confirmations.
   */
  override def estimateFee(): SingleResponseRequestBuilder[lnrpc.EstimateFeeRequest, lnrpc.EstimateFeeResponse] = estimateFeeRequestBuilder(clientState.internalChannel)
  def estimateFee(in: lnrpc.EstimateFeeRequest): Future[lnrpc.EstimateFeeResponse] = estimateFee().invoke(in)

  /**
   * lncli: `sendcoins`
   * SendCoins executes a request to send coins to a particular address. Unlike
   * SendMany, this RPC call only allows creating a single output at a time. If
   * neither target_conf, or sat_per_byte are set, then the internal wallet will
   * consult its fee model to determine a fee for the default confirmation
   * target.
   */
  override def sendCoins(): SingleResponseRequestBuilder[lnrpc.SendCoinsRequest, lnrpc.SendCoinsResponse] = sendCoinsRequestBuilder(clientState.internalChannel)
  def sendCoins(in: lnrpc.SendCoinsRequest): Future[lnrpc.SendCoinsResponse] = sendCoins().invoke(in)

  /**
   * lncli: `listunspent`
   * Deprecated, use zenrito.ListUnspent instead.
   *
   * ListUnspent returns a list of all utxos spendable by the wallet with a
   * number of confirmations between the specified minimum and maximum.
   */
  override def listUnspent(): SingleResponseRequestBuilder[lnrpc.ListUnspentRequest, lnrpc.ListUnspentResponse] = listUnspentRequestBuilder(clientState.internalChannel)
  def listUnspent(in: lnrpc.ListUnspentRequest): Future[lnrpc.ListUnspentResponse] = listUnspent().invoke(in)

  /**
   * SubscribeTransactions creates a uni-directional stream from the server to
   * the client in which any newly discovered transactions relevant to the
   * wallet are sent over.
   */
  override def subscribeTransactions(): StreamResponseRequestBuilder[lnrpc.GetTransactionsRequest, lnrpc.Transaction] = subscribeTransactionsRequestBuilder(clientState.internalChannel)
  /**
   * The returned Source is a blueprint: no request is sent until it is materialized. Each
   * materialization starts a separate server-streaming call with the same request. It shares
   * GetTransactionsRequest with getTransactions, so one request value can drive both the one-shot
   * list and the live subscription.
   */
  def subscribeTransactions(in: lnrpc.GetTransactionsRequest): akka.stream.scaladsl.Source[lnrpc.Transaction, akka.NotUsed] = subscribeTransactions().invoke(in)

  /**
   * lncli: `sendmany`
   * SendMany handles a request for a transaction that creates multiple specified
   * outputs in parallel. If neither target_conf, or sat_per_byte are set, then
   * the internal wallet will consult its fee model to determine a fee for the
   * default confirmation target.
   */
  override def sendMany(): SingleResponseRequestBuilder[lnrpc.SendManyRequest, lnrpc.SendManyResponse] = sendManyRequestBuilder(clientState.internalChannel)
  def sendMany(in: lnrpc.SendManyRequest): Future[lnrpc.SendManyResponse] = sendMany().invoke(in)

  /**
   * lncli: `newaddress`
   * NewAddress creates a new address under control of the local wallet.
   */
  override def newAddress(): SingleResponseRequestBuilder[lnrpc.NewAddressRequest, lnrpc.NewAddressResponse] = newAddressRequestBuilder(clientState.internalChannel)
  def newAddress(in: lnrpc.NewAddressRequest): Future[lnrpc.NewAddressResponse] = newAddress().invoke(in)

  /**
   * lncli: `signmessage`
   * SignMessage signs a message with this node's private key. The returned
   * signature string is `zbase32` encoded and pubkey recoverable, meaning that
   * only the message digest and signature are needed for verification.
   */
  override def signMessage(): SingleResponseRequestBuilder[lnrpc.SignMessageRequest, lnrpc.SignMessageResponse] = signMessageRequestBuilder(clientState.internalChannel)
  def signMessage(in: lnrpc.SignMessageRequest): Future[lnrpc.SignMessageResponse] = signMessage().invoke(in)

  /**
   * lncli: `verifymessage`
   * VerifyMessage verifies a signature over a msg. The signature must be
   * zbase32 encoded and signed by an active node in the resident node's
   * channel database. In addition to returning the validity of the signature,
   * VerifyMessage also returns the recovered pubkey from the signature.
   */
  override def verifyMessage(): SingleResponseRequestBuilder[lnrpc.VerifyMessageRequest, lnrpc.VerifyMessageResponse] = verifyMessageRequestBuilder(clientState.internalChannel)
  def verifyMessage(in: lnrpc.VerifyMessageRequest): Future[lnrpc.VerifyMessageResponse] = verifyMessage().invoke(in)

  /**
   * lncli: `connect`
   * ConnectPeer attempts to establish a connection to a remote peer. This is at
   * the networking level, and is used for communication between nodes. This is
   * distinct from establishing a channel with a peer.
   */
  override def connectPeer(): SingleResponseRequestBuilder[lnrpc.ConnectPeerRequest, lnrpc.ConnectPeerResponse] = connectPeerRequestBuilder(clientState.internalChannel)
  def connectPeer(in: lnrpc.ConnectPeerRequest): Future[lnrpc.ConnectPeerResponse] = connectPeer().invoke(in)

  /**
   * lncli: `disconnect`
   * DisconnectPeer attempts to disconnect one peer from another identified by a
   * given pubKey. In the case that we currently have a pending or active channel
   * with the target peer, this action will be disallowed.
   */
  override def disconnectPeer(): SingleResponseRequestBuilder[lnrpc.DisconnectPeerRequest, lnrpc.DisconnectPeerResponse] = disconnectPeerRequestBuilder(clientState.internalChannel)
  def disconnectPeer(in: lnrpc.DisconnectPeerRequest): Future[lnrpc.DisconnectPeerResponse] = disconnectPeer().invoke(in)

  /**
   * lncli: `listpeers`
   * ListPeers returns a verbose listing of all currently active peers.
   */
  override def listPeers(): SingleResponseRequestBuilder[lnrpc.ListPeersRequest, lnrpc.ListPeersResponse] = listPeersRequestBuilder(clientState.internalChannel)
  def listPeers(in: lnrpc.ListPeersRequest): Future[lnrpc.ListPeersResponse] = listPeers().invoke(in)

  /**
   * SubscribePeerEvents creates a uni-directional stream from the server to
   * the client in which any events relevant to the state of peers are sent
   * over. Events include peers going online and offline.
   */
  override def subscribePeerEvents(): StreamResponseRequestBuilder[lnrpc.PeerEventSubscription, lnrpc.PeerEvent] = subscribePeerEventsRequestBuilder(clientState.internalChannel)
  /**
   * The returned Source starts a new subscription each time it is materialized. Dropping or
   * cancelling it ends that subscription only.
   */
  def subscribePeerEvents(in: lnrpc.PeerEventSubscription): akka.stream.scaladsl.Source[lnrpc.PeerEvent, akka.NotUsed] = subscribePeerEvents().invoke(in)

  /**
   * lncli: `getinfo`
   * GetInfo returns general information concerning the lightning node including
   * it's identity pubkey, alias, the chains it is connected to, and information
   * concerning the number of open+pending channels.
   */
  override def getInfo(): SingleResponseRequestBuilder[lnrpc.GetInfoRequest, lnrpc.GetInfoResponse] = getInfoRequestBuilder(clientState.internalChannel)
  def getInfo(in: lnrpc.GetInfoRequest): Future[lnrpc.GetInfoResponse] = getInfo().invoke(in)

  /**
   * lncli: `getrecoveryinfo`
   * GetRecoveryInfo returns information concerning the recovery mode including
   * whether it's in a recovery mode, whether the recovery is finished, and the
   * progress made so far.
   */
  override def getRecoveryInfo(): SingleResponseRequestBuilder[lnrpc.GetRecoveryInfoRequest, lnrpc.GetRecoveryInfoResponse] = getRecoveryInfoRequestBuilder(clientState.internalChannel)
  def getRecoveryInfo(in: lnrpc.GetRecoveryInfoRequest): Future[lnrpc.GetRecoveryInfoResponse] = getRecoveryInfo().invoke(in)

  /**
   * lncli: `pendingchannels`
   * PendingChannels returns a list of all the channels that are currently
   * considered "pending". A channel is pending if it has finished the funding
   * workflow and is waiting for confirmations for the funding txn, or is in the
   * process of closure, either initiated cooperatively or non-cooperatively.
   */
  override def pendingChannels(): SingleResponseRequestBuilder[lnrpc.PendingChannelsRequest, lnrpc.PendingChannelsResponse] = pendingChannelsRequestBuilder(clientState.internalChannel)
  def pendingChannels(in: lnrpc.PendingChannelsRequest): Future[lnrpc.PendingChannelsResponse] = pendingChannels().invoke(in)

  /**
   * lncli: `listchannels`
   * ListChannels returns a description of all the open channels that this node
   * is a participant in.
   */
  override def listChannels(): SingleResponseRequestBuilder[lnrpc.ListChannelsRequest, lnrpc.ListChannelsResponse] = listChannelsRequestBuilder(clientState.internalChannel)
  def listChannels(in: lnrpc.ListChannelsRequest): Future[lnrpc.ListChannelsResponse] = listChannels().invoke(in)

  /**
   * SubscribeChannelEvents creates a uni-directional stream from the server to
   * the client in which any updates relevant to the state of the channels are
   * sent over. Events include new active channels, inactive channels, and closed
   * channels.
   */
  override def subscribeChannelEvents(): StreamResponseRequestBuilder[lnrpc.ChannelEventSubscription, lnrpc.ChannelEventUpdate] = subscribeChannelEventsRequestBuilder(clientState.internalChannel)
  /**
   * Same per-materialization behaviour as the other server-streaming methods: each run of the
   * Source is its own call.
   */
  def subscribeChannelEvents(in: lnrpc.ChannelEventSubscription): akka.stream.scaladsl.Source[lnrpc.ChannelEventUpdate, akka.NotUsed] = subscribeChannelEvents().invoke(in)

  /**
   * lncli: `closedchannels`
   * ClosedChannels returns a description of all the closed channels that
   * this node was a participant in.
   */
  override def closedChannels(): SingleResponseRequestBuilder[lnrpc.ClosedChannelsRequest, lnrpc.ClosedChannelsResponse] = closedChannelsRequestBuilder(clientState.internalChannel)
  def closedChannels(in: lnrpc.ClosedChannelsRequest): Future[lnrpc.ClosedChannelsResponse] = closedChannels().invoke(in)

  /**
   * OpenChannelSync is a synchronous version of the OpenChannel RPC call. This
   * call is meant to be consumed by clients to the REST proxy. As with all
   * other sync calls, all byte slices are intended to be populated as hex
   * encoded strings.
   */
  override def openChannelSync(): SingleResponseRequestBuilder[lnrpc.OpenChannelRequest, lnrpc.ChannelPoint] = openChannelSyncRequestBuilder(clientState.internalChannel)
  /**
   * Takes the same OpenChannelRequest as openChannel. This form completes once with a ChannelPoint
   * instead of streaming OpenStatusUpdate values.
   */
  def openChannelSync(in: lnrpc.OpenChannelRequest): Future[lnrpc.ChannelPoint] = openChannelSync().invoke(in)

  /**
   * lncli: `openchannel`
   * OpenChannel attempts to open a singly funded channel specified in the
   * request to a remote peer. Users are able to specify a target number of
   * blocks that the funding transaction should be confirmed in, or a manual fee
   * rate to us for the funding transaction. If neither are specified, then a
   * lax block confirmation target is used. Each OpenStatusUpdate will return
   * the pending channel ID of the in-progress channel. Depending on the
   * specified funding type, the pending channel ID can be used to interact with
   * the channel using its new ID or by referring to its funding outpoint. If
   * the channel is a zero-conf channel, the final channel ID will be returned
   * as well.
   */
  override def openChannel(): StreamResponseRequestBuilder[lnrpc.OpenChannelRequest, lnrpc.OpenStatusUpdate] = openChannelRequestBuilder(clientState.internalChannel)
  /**
   * Streams OpenStatusUpdate values for one OpenChannelRequest. Materializing the Source twice
   * sends the open request twice.
   */
  def openChannel(in: lnrpc.OpenChannelRequest): akka.stream.scaladsl.Source[lnrpc.OpenStatusUpdate, akka.NotUsed] = openChannel().invoke(in)

  /**
   * BatchOpenChannel attempts to open multiple single-funded channels in a
   * single transaction in an atomic way. This means either all channel open
   * requests succeed at once or all attempts are aborted if any of them fail.
   * This is the safer variant of using PSBTs to manually fund a batch of
   * channels through the OpenChannel RPC.
   */
  override def batchOpenChannel(): SingleResponseRequestBuilder[lnrpc.BatchOpenChannelRequest, lnrpc.BatchOpenChannelResponse] = batchOpenChannelRequestBuilder(clientState.internalChannel)
  /**
   * One request covers several channels; the response arrives once for the whole batch through the
   * Future.
   */
  def batchOpenChannel(in: lnrpc.BatchOpenChannelRequest): Future[lnrpc.BatchOpenChannelResponse] = batchOpenChannel().invoke(in)

  /**
   * FundingStateStep is an advanced funding related call that allows the caller
   * to either execute some preparatory steps for a funding workflow, or
   * manually progress a funding workflow. The primary way a funding flow is
   * identified is via its pending channel ID. As an example, this method can be
   * used to specify that we're expecting a funding flow for a particular
   * pending channel ID, for which we need to use specific parameters.
   * Alternatively, this can be used to interactively drive PSBT signing for
   * funding for partially complete funding transactions.
   */
  override def fundingStateStep(): SingleResponseRequestBuilder[lnrpc.FundingTransitionMsg, lnrpc.FundingStateStepResp] = fundingStateStepRequestBuilder(clientState.internalChannel)
  /**
   * Takes a FundingTransitionMsg, not a request type named after the method, and completes once
   * with a FundingStateStepResp.
   */
  def fundingStateStep(in: lnrpc.FundingTransitionMsg): Future[lnrpc.FundingStateStepResp] = fundingStateStep().invoke(in)

  /**
   * ChannelAcceptor dispatches a bi-directional streaming RPC in which
   * OpenChannel requests are sent to the client and the client responds with
   * a boolean that tells LND whether or not to accept the channel. This allows
   * node operators to specify their own criteria for accepting inbound channels
   * through a single persistent connection.
   */
  override def channelAcceptor(): StreamResponseRequestBuilder[akka.stream.scaladsl.Source[lnrpc.ChannelAcceptResponse, akka.NotUsed], lnrpc.ChannelAcceptRequest] = channelAcceptorRequestBuilder(clientState.internalChannel)
  /**
   * The type parameters look reversed but are intended. The caller's input Source carries
   * ChannelAcceptResponse values (accept or reject decisions), and the returned Source emits
   * ChannelAcceptRequest values (incoming open requests from the node). Replies belong on the
   * input stream, matched to the requests read from the output stream.
   */
  def channelAcceptor(in: akka.stream.scaladsl.Source[lnrpc.ChannelAcceptResponse, akka.NotUsed]): akka.stream.scaladsl.Source[lnrpc.ChannelAcceptRequest, akka.NotUsed] = channelAcceptor().invoke(in)

  /**
   * lncli: `closechannel`
   * CloseChannel attempts to close an active channel identified by its channel
   * point. The actions of this method can additionally be augmented to attempt
   * a force close after a timeout period in the case of an inactive peer. If a
   * non-force close (cooperative closure) is requested, then the user can
   * specify either a target number of blocks until the closure transaction is
   * confirmed, or a manual fee rate. If neither are specified, then a default
   * lax, block confirmation target is used.
   */
  override def closeChannel(): StreamResponseRequestBuilder[lnrpc.CloseChannelRequest, lnrpc.CloseStatusUpdate] = closeChannelRequestBuilder(clientState.internalChannel)
  /**
   * Materializing this Source twice issues two close requests for the same channel point.
   */
  def closeChannel(in: lnrpc.CloseChannelRequest): akka.stream.scaladsl.Source[lnrpc.CloseStatusUpdate, akka.NotUsed] = closeChannel().invoke(in)

  /**
   * lncli: `abandonchannel`
   * AbandonChannel removes all channel state from the database except for a
   * close summary. This method can be used to get rid of permanently unusable
   * channels due to bugs fixed in newer versions of lnd. Only available
   * when in debug builds of lnd.
   */
  override def abandonChannel(): SingleResponseRequestBuilder[lnrpc.AbandonChannelRequest, lnrpc.AbandonChannelResponse] = abandonChannelRequestBuilder(clientState.internalChannel)
  def abandonChannel(in: lnrpc.AbandonChannelRequest): Future[lnrpc.AbandonChannelResponse] = abandonChannel().invoke(in)

  /**
   * lncli: `sendpayment`
   * SendPayment dispatches a bi-directional streaming RPC for sending payments
   * through the Lightning Network. A single RPC invocation creates a persistent
   * bi-directional stream allowing clients to rapidly send payments through the
   * Lightning Network with a single persistent connection.
   */
  override def sendPayment(): StreamResponseRequestBuilder[akka.stream.scaladsl.Source[lnrpc.SendRequest, akka.NotUsed], lnrpc.SendResponse] = sendPaymentRequestBuilder(clientState.internalChannel)
  /**
   * Sends every SendRequest emitted by `in` over a single call. The returned Source yields
   * SendResponse values from the same call, so ending the returned stream ends the call for all
   * requests still in flight.
   */
  def sendPayment(in: akka.stream.scaladsl.Source[lnrpc.SendRequest, akka.NotUsed]): akka.stream.scaladsl.Source[lnrpc.SendResponse, akka.NotUsed] = sendPayment().invoke(in)

  /**
   * SendPaymentSync is the synchronous non-streaming version of SendPayment.
   * This RPC is intended to be consumed by clients of the REST proxy.
   * Additionally, this RPC expects the destination's public key and the payment
   * hash (if any) to be encoded as hex strings.
   */
  override def sendPaymentSync(): SingleResponseRequestBuilder[lnrpc.SendRequest, lnrpc.SendResponse] = sendPaymentSyncRequestBuilder(clientState.internalChannel)
  /**
   * Shares SendRequest and SendResponse with the bidirectional sendPayment, but sends exactly one
   * request and completes the Future with one response.
   */
  def sendPaymentSync(in: lnrpc.SendRequest): Future[lnrpc.SendResponse] = sendPaymentSync().invoke(in)

  /**
   * SendToRoute is a bi-directional streaming RPC for sending payment through
   * the Lightning Network. This method differs from SendPayment in that it
   * allows users to specify a full route manually. This can be used for
   * things like rebalancing, and atomic swaps.
   */
  override def sendToRoute(): StreamResponseRequestBuilder[akka.stream.scaladsl.Source[lnrpc.SendToRouteRequest, akka.NotUsed], lnrpc.SendResponse] = sendToRouteRequestBuilder(clientState.internalChannel)
  /**
   * Same shape as sendPayment but with SendToRouteRequest as input. The unary sendToRouteSync
   * takes a single SendToRouteRequest and returns a Future of the same SendResponse type.
   */
  def sendToRoute(in: akka.stream.scaladsl.Source[lnrpc.SendToRouteRequest, akka.NotUsed]): akka.stream.scaladsl.Source[lnrpc.SendResponse, akka.NotUsed] = sendToRoute().invoke(in)

  /**
   * SendToRouteSync is a synchronous version of SendToRoute. It Will block
   * until the payment either fails or succeeds.
   */
  override def sendToRouteSync(): SingleResponseRequestBuilder[lnrpc.SendToRouteRequest, lnrpc.SendResponse] = sendToRouteSyncRequestBuilder(clientState.internalChannel)
  /**
   * Unary form taking one SendToRouteRequest; the result is the same SendResponse type the
   * streaming sendToRoute emits.
   */
  def sendToRouteSync(in: lnrpc.SendToRouteRequest): Future[lnrpc.SendResponse] = sendToRouteSync().invoke(in)

  /**
   * lncli: `addinvoice`
   * AddInvoice attempts to add a new invoice to the invoice database. Any
   * duplicated invoices are rejected, therefore all invoices *must* have a
   * unique payment preimage.
   */
  override def addInvoice(): SingleResponseRequestBuilder[lnrpc.Invoice, lnrpc.AddInvoiceResponse] = addInvoiceRequestBuilder(clientState.internalChannel)
  /**
   * The request type is Invoice itself, the same type lookupInvoice returns and subscribeInvoices
   * emits.
   */
  def addInvoice(in: lnrpc.Invoice): Future[lnrpc.AddInvoiceResponse] = addInvoice().invoke(in)

  /**
   * lncli: `listinvoices`
   * ListInvoices returns a list of all the invoices currently stored within the
   * database. Any active debug invoices are ignored.
   */
  override def listInvoices(): SingleResponseRequestBuilder[lnrpc.ListInvoiceRequest, lnrpc.ListInvoiceResponse] = listInvoicesRequestBuilder(clientState.internalChannel)
  def listInvoices(in: lnrpc.ListInvoiceRequest): Future[lnrpc.ListInvoiceResponse] = listInvoices().invoke(in)

  /**
   * lncli: `lookupinvoice`
   * LookupInvoice attempts to look up an invoice according to its payment hash.
   * The passed payment hash *must* be exactly 32 bytes, if not, an error is
   * returned.
   */
  override def lookupInvoice(): SingleResponseRequestBuilder[lnrpc.PaymentHash, lnrpc.Invoice] = lookupInvoiceRequestBuilder(clientState.internalChannel)
  /**
   * Returns the full Invoice type accepted by addInvoice, so a looked-up invoice has the same
   * fields as one that was added.
   */
  def lookupInvoice(in: lnrpc.PaymentHash): Future[lnrpc.Invoice] = lookupInvoice().invoke(in)

  /**
   * SubscribeInvoices returns a uni-directional stream (server -> client) for
   * notifying the client of newly added/settled invoices.
   */
  override def subscribeInvoices(): StreamResponseRequestBuilder[lnrpc.InvoiceSubscription, lnrpc.Invoice] = subscribeInvoicesRequestBuilder(clientState.internalChannel)
  /**
   * Emits Invoice values of the same type addInvoice accepts and lookupInvoice returns.
   */
  def subscribeInvoices(in: lnrpc.InvoiceSubscription): akka.stream.scaladsl.Source[lnrpc.Invoice, akka.NotUsed] = subscribeInvoices().invoke(in)

  /**
   * lncli: `decodepayreq`
   * DecodePayReq takes an encoded payment request string and attempts to decode
   * it, returning a full description of the conditions encoded within the
   * payment request.
   */
  override def decodePayReq(): SingleResponseRequestBuilder[lnrpc.PayReqString, lnrpc.PayReq] = decodePayReqRequestBuilder(clientState.internalChannel)
  def decodePayReq(in: lnrpc.PayReqString): Future[lnrpc.PayReq] = decodePayReq().invoke(in)

  /**
   * lncli: `listpayments`
   * ListPayments returns a list of all outgoing payments.
   */
  override def listPayments(): SingleResponseRequestBuilder[lnrpc.ListPaymentsRequest, lnrpc.ListPaymentsResponse] = listPaymentsRequestBuilder(clientState.internalChannel)
  def listPayments(in: lnrpc.ListPaymentsRequest): Future[lnrpc.ListPaymentsResponse] = listPayments().invoke(in)

  /*
   * DeletePayment deletes a payment from the DB given its payment hash. If
   * failedHtlcsOnly is set, only failed HTLC attempts of the payment will be
   * deleted.
   */
  override def deletePayment(): SingleResponseRequestBuilder[lnrpc.DeletePaymentRequest, lnrpc.DeletePaymentResponse] = deletePaymentRequestBuilder(clientState.internalChannel)
  /**
   * Unary call; the result arrives through the returned Future.
   */
  def deletePayment(in: lnrpc.DeletePaymentRequest): Future[lnrpc.DeletePaymentResponse] = deletePayment().invoke(in)

  /*
   * DeleteAllPayments deletes all outgoing payments from DB.
   */
  override def deleteAllPayments(): SingleResponseRequestBuilder[lnrpc.DeleteAllPaymentsRequest, lnrpc.DeleteAllPaymentsResponse] = deleteAllPaymentsRequestBuilder(clientState.internalChannel)
  /**
   * Unary call; the request type is DeleteAllPaymentsRequest, separate from deletePayment's.
   */
  def deleteAllPayments(in: lnrpc.DeleteAllPaymentsRequest): Future[lnrpc.DeleteAllPaymentsResponse] = deleteAllPayments().invoke(in)

  /**
   * lncli: `describegraph`
   * DescribeGraph returns a description of the latest graph state from the
   * point of view of the node. The graph information is partitioned into two
   * components: all the nodes/vertexes, and all the edges that connect the
   * vertexes themselves. As this is a directed graph, the edges also contain
   * the node directional specific routing policy which includes: the time lock
   * delta, fee information, etc.
   */
  override def describeGraph(): SingleResponseRequestBuilder[lnrpc.ChannelGraphRequest, lnrpc.ChannelGraph] = describeGraphRequestBuilder(clientState.internalChannel)
  def describeGraph(in: lnrpc.ChannelGraphRequest): Future[lnrpc.ChannelGraph] = describeGraph().invoke(in)

  /**
   * lncli: `getnodemetrics`
   * GetNodeMetrics returns node metrics calculated from the graph. Currently
   * the only supported metric is betweenness centrality of individual nodes.
   */
  override def getNodeMetrics(): SingleResponseRequestBuilder[lnrpc.NodeMetricsRequest, lnrpc.NodeMetricsResponse] = getNodeMetricsRequestBuilder(clientState.internalChannel)
  def getNodeMetrics(in: lnrpc.NodeMetricsRequest): Future[lnrpc.NodeMetricsResponse] = getNodeMetrics().invoke(in)

  /**
   * lncli: `getchaninfo`
   * GetChanInfo returns the latest authenticated network announcement for the
   * given channel identified by its channel ID: an 8-byte integer which
   * uniquely identifies the location of transaction's funding output within the
   * blockchain.
   */
  override def getChanInfo(): SingleResponseRequestBuilder[lnrpc.ChanInfoRequest, lnrpc.ChannelEdge] = getChanInfoRequestBuilder(clientState.internalChannel)
  def getChanInfo(in: lnrpc.ChanInfoRequest): Future[lnrpc.ChannelEdge] = getChanInfo().invoke(in)

  /**
   * lncli: `getnodeinfo`
   * GetNodeInfo returns the latest advertised, aggregated, and authenticated
   * channel information for the specified node identified by its public key.
   */
  override def getNodeInfo(): SingleResponseRequestBuilder[lnrpc.NodeInfoRequest, lnrpc.NodeInfo] = getNodeInfoRequestBuilder(clientState.internalChannel)
  def getNodeInfo(in: lnrpc.NodeInfoRequest): Future[lnrpc.NodeInfo] = getNodeInfo().invoke(in)

  /**
   * lncli: `queryroutes`
   * QueryRoutes attempts to query the daemon's Channel Router for a possible
   * route to a target destination capable of carrying a specific amount of
   * satoshis. The returned route contains the full details required to craft and
   * send an HTLC, also including the necessary information that should be
   * present within the Sphinx packet encapsulated within the HTLC.
   *
   * When using REST, the `dest_custom_records` map type can be set by appending
   * `&dest_custom_records[<record_number>]=<record_data_base64_url_encoded>`
   * to the URL. Unfortunately this map type doesn't appear in the REST API
   * documentation because of a bug in the grpc-gateway library.
   */
  override def queryRoutes(): SingleResponseRequestBuilder[lnrpc.QueryRoutesRequest, lnrpc.QueryRoutesResponse] = queryRoutesRequestBuilder(clientState.internalChannel)
  def queryRoutes(in: lnrpc.QueryRoutesRequest): Future[lnrpc.QueryRoutesResponse] = queryRoutes().invoke(in)

  /**
   * lncli: `getnetworkinfo`
   * GetNetworkInfo returns some basic stats about the known channel graph from
   * the point of view of the node.
   */
  override def getNetworkInfo(): SingleResponseRequestBuilder[lnrpc.NetworkInfoRequest, lnrpc.NetworkInfo] = getNetworkInfoRequestBuilder(clientState.internalChannel)
  def getNetworkInfo(in: lnrpc.NetworkInfoRequest): Future[lnrpc.NetworkInfo] = getNetworkInfo().invoke(in)

  /**
   * lncli: `stop`
   * StopDaemon will send a shutdown request to the interrupt handler, triggering
   * a graceful shutdown of the daemon.
   */
  override def stopDaemon(): SingleResponseRequestBuilder[lnrpc.StopRequest, lnrpc.StopResponse] = stopDaemonRequestBuilder(clientState.internalChannel)
  /**
   * Unary call; the Future completes with the StopResponse.
   */
  def stopDaemon(in: lnrpc.StopRequest): Future[lnrpc.StopResponse] = stopDaemon().invoke(in)

  /**
   * SubscribeChannelGraph launches a streaming RPC that allows the caller to
   * receive notifications upon any changes to the channel graph topology from
   * the point of view of the responding node. Events notified include: new
   * nodes coming online, nodes updating their authenticated attributes, new
   * channels being advertised, updates in the routing policy for a directional
   * channel edge, and finally when prior channels are closed on-chain.
   */
  override def subscribeChannelGraph(): StreamResponseRequestBuilder[lnrpc.GraphTopologySubscription, lnrpc.GraphTopologyUpdate] = subscribeChannelGraphRequestBuilder(clientState.internalChannel)
  /**
   * Like the other subscriptions, each materialization of the returned Source opens its own
   * stream.
   */
  def subscribeChannelGraph(in: lnrpc.GraphTopologySubscription): akka.stream.scaladsl.Source[lnrpc.GraphTopologyUpdate, akka.NotUsed] = subscribeChannelGraph().invoke(in)

  /**
   * lncli: `debuglevel`
   * DebugLevel allows a caller to programmatically set the logging verbosity of
   * lnd. The logging can be targeted according to a coarse daemon-wide logging
   * level, or in a granular fashion to specify the logging for a target
   * sub-system.
   */
  override def debugLevel(): SingleResponseRequestBuilder[lnrpc.DebugLevelRequest, lnrpc.DebugLevelResponse] = debugLevelRequestBuilder(clientState.internalChannel)
  def debugLevel(in: lnrpc.DebugLevelRequest): Future[lnrpc.DebugLevelResponse] = debugLevel().invoke(in)

  /**
   * lncli: `feereport`
   * FeeReport allows the caller to obtain a report detailing the current fee
   * schedule enforced by the node globally for each channel.
   */
  override def feeReport(): SingleResponseRequestBuilder[lnrpc.FeeReportRequest, lnrpc.FeeReportResponse] = feeReportRequestBuilder(clientState.internalChannel)
  def feeReport(in: lnrpc.FeeReportRequest): Future[lnrpc.FeeReportResponse] = feeReport().invoke(in)

  /**
   * lncli: `updatechanpolicy`
   * UpdateChannelPolicy allows the caller to update the fee schedule and
   * channel policies for all channels globally, or a particular channel.
   */
  override def updateChannelPolicy(): SingleResponseRequestBuilder[lnrpc.PolicyUpdateRequest, lnrpc.PolicyUpdateResponse] = updateChannelPolicyRequestBuilder(clientState.internalChannel)
  def updateChannelPolicy(in: lnrpc.PolicyUpdateRequest): Future[lnrpc.PolicyUpdateResponse] = updateChannelPolicy().invoke(in)

  /**
   * lncli: `fwdinghistory`
   * ForwardingHistory allows the caller to query the htlcswitch for a record of
   * all HTLCs forwarded within the target time range, and integer offset
   * within that time range, and a max number of events to return. If no end
   * time is specified, the current time is used. The `num_max_events` field
   * returned in the response denotes the amount of events returned. The
   * response returns a `last_offset_index` field, which can be set as the
   * `index_offset` to tell the endpoint to start with that offset rather than
   * starting at the beginning of that time slice. One can use pagination via
   * `index_offset` to get all the entries. If `num_max_events` is set to zero,
   * it will dynamically default to the 100 most recent records beyond the
   * current `index_offset`.
   */
  override def forwardingHistory(): SingleResponseRequestBuilder[lnrpc.ForwardingHistoryRequest, lnrpc.ForwardingHistoryResponse] = forwardingHistoryRequestBuilder(clientState.internalChannel)
  /**
   * Unary call; paging through results means issuing further calls with new request values, each
   * building its own builder.
   */
  def forwardingHistory(in: lnrpc.ForwardingHistoryRequest): Future[lnrpc.ForwardingHistoryResponse] = forwardingHistory().invoke(in)

  /**
   * lncli: `exportchanbackup`
   * ExportChannelBackup attempts to return an encrypted static channel backup
   * for the target channel identified by it channel point. The backup is
   * encrypted with a key generated from the aezeed seed of the user. The
   * returned backup can either be restored using the RestoreChannelBackup
   * method once lnd is running, or via the InitWallet and UnlockWallet methods
   * from the WalletUnlocker service.
   */
  override def exportChannelBackup(): SingleResponseRequestBuilder[lnrpc.ExportChannelBackupRequest, lnrpc.ChannelBackup] = exportChannelBackupRequestBuilder(clientState.internalChannel)
  def exportChannelBackup(in: lnrpc.ExportChannelBackupRequest): Future[lnrpc.ChannelBackup] = exportChannelBackup().invoke(in)

  /**
   * ExportAllChannelBackups returns static channel backups for all existing
   * channels known to lnd. A set of regular singular static channel backups for
   * each channel are returned. Additionally, a multi-channel backup is returned
   * as well, which contains a single encrypted blob containing the backups of
   * each channel.
   */
  override def exportAllChannelBackups(): SingleResponseRequestBuilder[lnrpc.ChanBackupExportRequest, lnrpc.ChanBackupSnapshot] = exportAllChannelBackupsRequestBuilder(clientState.internalChannel)
  /**
   * The result type matches verifyChanBackup's input, so an exported snapshot can be verified
   * as-is.
   */
  def exportAllChannelBackups(in: lnrpc.ChanBackupExportRequest): Future[lnrpc.ChanBackupSnapshot] = exportAllChannelBackups().invoke(in)

  /**
   * VerifyChanBackup allows a caller to verify the integrity of a channel backup
   * snapshot. This method will accept either a packed Single or a packed Multi.
   * Specifying both will result in an error.
   */
  override def verifyChanBackup(): SingleResponseRequestBuilder[lnrpc.ChanBackupSnapshot, lnrpc.VerifyChanBackupResponse] = verifyChanBackupRequestBuilder(clientState.internalChannel)
  /**
   * Takes a ChanBackupSnapshot, the same type that exportAllChannelBackups returns and
   * subscribeChannelBackups emits. Their results can be passed straight back here without
   * conversion.
   */
  def verifyChanBackup(in: lnrpc.ChanBackupSnapshot): Future[lnrpc.VerifyChanBackupResponse] = verifyChanBackup().invoke(in)

  /**
   * lncli: `restorechanbackup`
   * RestoreChannelBackups accepts a set of singular channel backups, or a
   * single encrypted multi-chan backup and attempts to recover any funds
   * remaining within the channel. If we are able to unpack the backup, then the
   * new channel will be shown under listchannels, as well as pending channels.
   */
  override def restoreChannelBackups(): SingleResponseRequestBuilder[lnrpc.RestoreChanBackupRequest, lnrpc.RestoreBackupResponse] = restoreChannelBackupsRequestBuilder(clientState.internalChannel)
  /**
   * Takes a RestoreChanBackupRequest, not the ChanBackupSnapshot type that verifyChanBackup
   * accepts.
   */
  def restoreChannelBackups(in: lnrpc.RestoreChanBackupRequest): Future[lnrpc.RestoreBackupResponse] = restoreChannelBackups().invoke(in)

  /**
   * SubscribeChannelBackups allows a client to sub-subscribe to the most up to
   * date information concerning the state of all channel backups. Each time a
   * new channel is added, we return the new set of channels, along with a
   * multi-chan backup containing the backup info for all channels. Each time a
   * channel is closed, we send a new update, which contains new new chan back
   * ups, but the updated set of encrypted multi-chan backups with the closed
   * channel(s) removed.
   */
  override def subscribeChannelBackups(): StreamResponseRequestBuilder[lnrpc.ChannelBackupSubscription, lnrpc.ChanBackupSnapshot] = subscribeChannelBackupsRequestBuilder(clientState.internalChannel)
  /**
   * Each element is a full ChanBackupSnapshot of the same type verifyChanBackup accepts.
   */
  def subscribeChannelBackups(in: lnrpc.ChannelBackupSubscription): akka.stream.scaladsl.Source[lnrpc.ChanBackupSnapshot, akka.NotUsed] = subscribeChannelBackups().invoke(in)

  /**
   * BakeMacaroon allows the creation of a new macaroon with custom read and
   * write permissions. No first-party caveats are added since this can be done
   * offline.
   */
  override def bakeMacaroon(): SingleResponseRequestBuilder[lnrpc.BakeMacaroonRequest, lnrpc.BakeMacaroonResponse] = bakeMacaroonRequestBuilder(clientState.internalChannel)
  /**
   * Unary call; each invocation is independent and builds a new request builder.
   */
  def bakeMacaroon(in: lnrpc.BakeMacaroonRequest): Future[lnrpc.BakeMacaroonResponse] = bakeMacaroon().invoke(in)

  /**
   * ListMacaroonIDs returns all root key IDs that are in use.
   */
  override def listMacaroonIDs(): SingleResponseRequestBuilder[lnrpc.ListMacaroonIDsRequest, lnrpc.ListMacaroonIDsResponse] = listMacaroonIDsRequestBuilder(clientState.internalChannel)
  def listMacaroonIDs(in: lnrpc.ListMacaroonIDsRequest): Future[lnrpc.ListMacaroonIDsResponse] = listMacaroonIDs().invoke(in)

  /**
   * DeleteMacaroonID deletes the specified macaroon ID and invalidates all
   * macaroons derived from that ID.
   */
  override def deleteMacaroonID(): SingleResponseRequestBuilder[lnrpc.DeleteMacaroonIDRequest, lnrpc.DeleteMacaroonIDResponse] = deleteMacaroonIDRequestBuilder(clientState.internalChannel)
  def deleteMacaroonID(in: lnrpc.DeleteMacaroonIDRequest): Future[lnrpc.DeleteMacaroonIDResponse] = deleteMacaroonID().invoke(in)

  /**
   * ListPermissions lists all RPC method URIs and their required macaroon
   * permissions to access them.
   */
  override def listPermissions(): SingleResponseRequestBuilder[lnrpc.ListPermissionsRequest, lnrpc.ListPermissionsResponse] = listPermissionsRequestBuilder(clientState.internalChannel)
  def listPermissions(in: lnrpc.ListPermissionsRequest): Future[lnrpc.ListPermissionsResponse] = listPermissions().invoke(in)

  /**
   * CheckMacaroonPermissions checks whether a request follows the constraints
   * imposed on the macaroon and that the macaroon is authorized to follow the
   * provided permissions.
   */
  override def checkMacaroonPermissions(): SingleResponseRequestBuilder[lnrpc.CheckMacPermRequest, lnrpc.CheckMacPermResponse] = checkMacaroonPermissionsRequestBuilder(clientState.internalChannel)
  /**
   * Takes a CheckMacPermRequest and completes once with the result.
   */
  def checkMacaroonPermissions(in: lnrpc.CheckMacPermRequest): Future[lnrpc.CheckMacPermResponse] = checkMacaroonPermissions().invoke(in)

  /**
   * RegisterRPCMiddleware adds a new gRPC middleware to the interceptor chain. A
   * gRPC middleware is software component external to lnd that aims to add
   * additional business logic to lnd by observing/intercepting/validating
   * incoming gRPC client requests and (if needed) replacing/overwriting outgoing
   * messages before they're sent to the client. When registering the middleware
   * must identify itself and indicate what custom macaroon caveats it wants to
   * be responsible for. Only requests that contain a macaroon with that specific
   * custom caveat are then sent to the middleware for inspection. As a security
   * measure, _no_ middleware can intercept requests made with _unencumbered_
   * macaroons!
   */
  override def registerRPCMiddleware(): StreamResponseRequestBuilder[akka.stream.scaladsl.Source[lnrpc.RPCMiddlewareResponse, akka.NotUsed], lnrpc.RPCMiddlewareRequest] = registerRPCMiddlewareRequestBuilder(clientState.internalChannel)
  /**
   * As with channelAcceptor, the direction is inverted: the node sends RPCMiddlewareRequest
   * messages on the returned Source, and the caller answers with RPCMiddlewareResponse values on
   * the input Source. Completing the input Source ends the caller's side of the stream.
   */
  def registerRPCMiddleware(in: akka.stream.scaladsl.Source[lnrpc.RPCMiddlewareResponse, akka.NotUsed]): akka.stream.scaladsl.Source[lnrpc.RPCMiddlewareRequest, akka.NotUsed] = registerRPCMiddleware().invoke(in)

  /**
   * SendCustomMessage sends a custom peer message.
   */
  override def sendCustomMessage(): SingleResponseRequestBuilder[lnrpc.SendCustomMessageRequest, lnrpc.SendCustomMessageResponse] = sendCustomMessageRequestBuilder(clientState.internalChannel)
  /**
   * One message per call; for receiving, use subscribeCustomMessages, which streams instead.
   */
  def sendCustomMessage(in: lnrpc.SendCustomMessageRequest): Future[lnrpc.SendCustomMessageResponse] = sendCustomMessage().invoke(in)

  /**
   * SubscribeCustomMessages subscribes to a stream of incoming custom peer
   * messages.
   */
  override def subscribeCustomMessages(): StreamResponseRequestBuilder[lnrpc.SubscribeCustomMessagesRequest, lnrpc.CustomMessage] = subscribeCustomMessagesRequestBuilder(clientState.internalChannel)
  /**
   * Each materialization of the returned Source is a separate subscription to incoming custom
   * messages.
   */
  def subscribeCustomMessages(in: lnrpc.SubscribeCustomMessagesRequest): akka.stream.scaladsl.Source[lnrpc.CustomMessage, akka.NotUsed] = subscribeCustomMessages().invoke(in)

  /**
   * Initiates a shutdown of the client. Returns a Future that gets completed when the shutdown is complete.
   */
  override def close(): scala.concurrent.Future[akka.Done] =
    // Delegates entirely to ClientState, which owns the channel. Builders created after shutdown
    // still read `clientState.internalChannel` when they are built.
    clientState.close()

  /**
   * Returns a Future that gets completed when the client has been completely shutdown.
   */
  override def closed: scala.concurrent.Future[akka.Done] =
    // Completes from ClientState, so it also reflects a shutdown not started through `close()`
    // here.
    clientState.closed

}

/**
 * Companion factory; `apply` is a plain constructor call with no caching, so each call creates a
 * new client with its own ClientState.
 */
@AkkaGrpcGenerated
object DefaultLightningClient {
  /**
   * Creates an instance of [[DefaultLightningClient]] which will use the supplied `GrpcClientSettings` when
   * initiating requests.
   */
  def apply(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider):
      // The declared return type is the LightningClient trait, not this class, so callers of
      // `apply` see only the trait's members.
      lnrpc.LightningClient =
    // The actor system provider is passed explicitly to the class's implicit parameter list, so
    // the one supplied to `apply` is always the one used.
    new DefaultLightningClient(settings)(sys)

}
