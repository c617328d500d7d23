// Stand-in for the Lightning node daemon, which can't be had here: no part of the library.
// Its Lightning service, on the shared in-memory node.
package stubs

import scala.jdk.CollectionConverters._

import akka.NotUsed
import akka.actor.ActorSystem
import akka.stream.scaladsl.Source
import com.google.protobuf.ByteString
import lnrpc._

import Node._

final class LightningService(node: Node)(implicit system: ActorSystem) extends Lightning {
  import node.run

  private def view(t: Tx) = Transaction(t.txid, t.walletAmount, node.height - t.height + 1, node.blocks(t.height).hash, t.height,
    node.blocks(t.height).time, t.fee, t.outputs.map(_.address), t.label)

  def walletBalance(in: WalletBalanceRequest) = run {
    val total = node.utxos.map(_.amount).sum
    // The confirmed balance is the whole total and unconfirmed is fixed at 0, regardless of
    // confirmations. lnd splits the total by confirmation.
    WalletBalanceResponse(total, total, 0, node.utxos.filter(u => node.leases.contains(u.outpoint)).map(_.amount).sum)
  }

  def channelBalance(in: ChannelBalanceRequest) = run(ChannelBalanceResponse(node.channels.map(_.localBalance).sum,
    node.channels.map(_.remoteBalance).sum, node.pendingChannels.map(_.localBalance).sum, node.pendingChannels.map(_.remoteBalance).sum))

  def getTransactions(in: GetTransactionsRequest) = run(TransactionDetails(node.txs.filter(t =>
    t.walletAmount != 0 && t.height >= in.startHeight && (in.endHeight <= 0 || t.height <= in.endHeight)).map(view)))

  def estimateFee(in: EstimateFeeRequest) = run {
    val rate = node.feeRate(in.targetConf, 0)
    EstimateFeeResponse(node.select(in.addrToAmount.values.sum, in.addrToAmount.size, rate)._2, rate)
  }

  def sendCoins(in: SendCoinsRequest) =
    run(SendCoinsResponse(node.send(Seq(Output(in.addr, in.amount)), node.feeRate(in.targetConf, in.satPerByte), in.label).txid))

  def listUnspent(in: ListUnspentRequest) = run(ListUnspentResponse(node.unspent(in.minConfs, in.maxConfs)))

  def subscribeTransactions(in: GetTransactionsRequest): Source[Transaction, NotUsed] = node.walletTxs.subscribe().map(t => node.synchronized(view(t)))

  def sendMany(in: SendManyRequest) = run(SendManyResponse(node.send(in.addrToAmount.map { case (a, v) => Output(a, v) }.toSeq,
    node.feeRate(in.targetConf, in.satPerByte), in.label).txid))

  def newAddress(in: NewAddressRequest) = run(NewAddressResponse(node.newAddress(in.`type`)))

  /**
   * The signature is a hex HMAC under node.key, not the zbase32 ECDSA signature lnd returns. Only
   * this node's verifyMessage accepts it, and it can only name this node.
   */
  def signMessage(in: SignMessageRequest) = run(SignMessageResponse(hex(hmac(node.key, in.msg.toByteArray))))

  def verifyMessage(in: VerifyMessageRequest) = run {
    val valid = in.signature == hex(hmac(node.key, in.msg.toByteArray))
    VerifyMessageResponse(valid, if (valid) node.self else "")
  }

  /** The imaginary peer's proposal of an inbound channel, kept until the acceptor answers it. */
  private def propose(pubkey: String): ChannelAcceptRequest = {
    val proposal = ChannelAcceptRequest(bytes(pubkey), ByteString.copyFrom(randomBytes(32)), 200000, 10000)
    node.proposals += hex(proposal.pendingChanId) -> proposal
    proposal
  }
  private def withoutChannel = node.peers.map(_.pubKey).filterNot(p => node.channels.exists(_.remotePubkey == p))

  def connectPeer(in: ConnectPeerRequest) = run {
    val address = in.getAddr
    if (node.peers.exists(_.pubKey == address.pubkey)) failed(s"already connected to peer: ${address.pubkey}")
    node.peers :+= Peer(address.pubkey, address.host)
    node.peerEvents.publish(PeerEvent(address.pubkey, PeerEvent.EventType.PEER_ONLINE))
    if (node.acceptRequests.subscribers > 0) node.acceptRequests.publish(propose(address.pubkey))
    ConnectPeerResponse()
  }

  def disconnectPeer(in: DisconnectPeerRequest) = run {
    node.peer(in.pubKey)
    if (node.channels.exists(_.remotePubkey == in.pubKey)) failed(s"cannot disconnect from peer ${in.pubKey}: it has open channels")
    node.peers = node.peers.filterNot(_.pubKey == in.pubKey)
    node.peerEvents.publish(PeerEvent(in.pubKey, PeerEvent.EventType.PEER_OFFLINE))
    DisconnectPeerResponse()
  }

  def listPeers(in: ListPeersRequest) = run(ListPeersResponse(node.peers))

  def subscribePeerEvents(in: PeerEventSubscription): Source[PeerEvent, NotUsed] = node.peerEvents.subscribe()

  def getInfo(in: GetInfoRequest) = run(GetInfoResponse(node.self, node.alias, node.color, node.pendingChannels.size,
    node.channels.count(_.active), node.channels.count(!_.active), node.peers.size, node.height, node.blocks.last.hash, true,
    node.settings.version, node.addresses.map(a => s"${node.self}@$a")))

  def getRecoveryInfo(in: GetRecoveryInfoRequest) = run {
    val recovery = node.recoveryWindow > 0
    // Recovery is reported as both active and finished, with progress jumping straight to 1.0. lnd
    // reports it unfinished while recovery runs.
    GetRecoveryInfoResponse(recovery, recovery, if (recovery) 1.0 else 0.0)
  }

  def pendingChannels(in: PendingChannelsRequest) = run(PendingChannelsResponse(node.sweeps.map(_.amount).sum, node.pendingChannels))

  def listChannels(in: ListChannelsRequest) = run(ListChannelsResponse(node.channels.filter(c =>
    (!in.activeOnly || c.active) && (!in.inactiveOnly || !c.active) && (!in.publicOnly || !c.`private`) &&
      (!in.privateOnly || c.`private`) && (in.peer.isEmpty || c.remotePubkey == hex(in.peer)))))

  def subscribeChannelEvents(in: ChannelEventSubscription): Source[ChannelEventUpdate, NotUsed] = node.channelEvents.subscribe()

  def closedChannels(in: ClosedChannelsRequest) = run {
    val all = !in.cooperative && !in.localForce && !in.abandoned
    ClosedChannelsResponse(node.closedChannels.filter(c => all || (in.cooperative && c.closeType.isCooperativeClose) ||
      (in.localForce && c.closeType.isLocalForceClose) || (in.abandoned && c.closeType.isAbandoned)))
  }

  private def open(in: OpenChannelRequest): Channel = {
    node.pendingChanIds -= hex(in.pendingChanId)
    node.open(Seq(BatchOpenChannel(in.nodePubkey, in.localFundingAmount, in.pushSat, in.`private`)), node.feeRate(in.targetConf, in.satPerVbyte)).head
  }
  private def pending(c: Channel) = {
    val p = channelPoint(c.channelPoint)
    PendingUpdate(bytes(p.fundingTxidStr), p.outputIndex)
  }

  def openChannelSync(in: OpenChannelRequest) = run(channelPoint(open(in).channelPoint))

  /**
   * Both updates arrive as soon as the channel is recorded. lnd sends chanOpen only after the
   * funding transaction confirms.
   */
  def openChannel(in: OpenChannelRequest): Source[OpenStatusUpdate, NotUsed] = Source.future(run(open(in))).mapConcat { c =>
    Seq(OpenStatusUpdate(chanPending = Some(pending(c)), pendingChanId = in.pendingChanId),
      OpenStatusUpdate(chanOpen = Some(ChannelOpenUpdate(Some(channelPoint(c.channelPoint)))), pendingChanId = in.pendingChanId))
  }

  def batchOpenChannel(in: BatchOpenChannelRequest) =
    run(BatchOpenChannelResponse(node.open(in.channels, node.feeRate(in.targetConf, in.satPerVbyte)).map(pending)))

  def fundingStateStep(in: FundingTransitionMsg) = run {
    in.shimRegister.foreach(s => node.pendingChanIds += hex(s.pendingChanId))
    in.shimCancel.map(s => hex(s.pendingChanId)).foreach { id =>
      if (!node.pendingChanIds(id)) notFound(s"no pending channel id $id")
      node.pendingChanIds -= id
    }
    FundingStateStepResp()
  }

  def channelAcceptor(in: Source[ChannelAcceptResponse, NotUsed]): Source[ChannelAcceptRequest, NotUsed] = {
    in.runForeach(answer => node.synchronized {
      node.proposals.get(hex(answer.pendingChanId)).foreach { p =>
        node.proposals -= hex(answer.pendingChanId)
        if (answer.accept) node.open(Seq(BatchOpenChannel(p.nodePubkey, p.fundingAmt, p.pushAmt)), 0, inbound = true)
      }
    })
    node.acceptRequests.subscribe(withoutChannel.map(propose))
  }

  /**
   * chanClose follows closePending at once. lnd waits for the closing transaction to confirm.
   */
  def closeChannel(in: CloseChannelRequest): Source[CloseStatusUpdate, NotUsed] = Source.future(run {
    val kind = if (in.force) ChannelCloseSummary.ClosureType.LOCAL_FORCE_CLOSE else ChannelCloseSummary.ClosureType.COOPERATIVE_CLOSE
    node.close(node.channel(in.getChannelPoint), kind, node.feeRate(in.targetConf, in.satPerVbyte))
  }).mapConcat { s =>
    Seq(CloseStatusUpdate(closePending = Some(PendingUpdate(bytes(s.closingTxHash)))),
      CloseStatusUpdate(chanClose = Some(ChannelCloseUpdate(bytes(s.closingTxHash), true))))
  }

  def abandonChannel(in: AbandonChannelRequest) = run {
    val c = (node.channels ++ node.pendingChannels).find(_.channelPoint == point(in.getChannelPoint))
    node.close(c.getOrElse(notFound(s"channel ${point(in.getChannelPoint)} not found")), ChannelCloseSummary.ClosureType.ABANDONED, 0)
    AbandonChannelResponse()
  }

  private def sent(p: Payment) = SendResponse(if (p.status.isFailed) p.failureReason.name.stripPrefix("FAILURE_REASON_").toLowerCase.replace('_', ' ') else "",
    bytes(p.paymentPreimage), p.htlcs.lastOption.flatMap(_.route), bytes(p.paymentHash))

  private def send(in: SendRequest) = sent(node.payRequest(in.dest, in.amt, in.paymentHash, in.paymentRequest))
  private def sendToRoute(in: SendToRouteRequest) = sent(node.payRoute(in.paymentHash, in.getRoute))

  def sendPaymentSync(in: SendRequest) = run(send(in))

  def sendPayment(in: Source[SendRequest, NotUsed]): Source[SendResponse, NotUsed] = in.mapAsync(1)(r => run(send(r)))

  def sendToRouteSync(in: SendToRouteRequest) = run(sendToRoute(in))

  def sendToRoute(in: Source[SendToRouteRequest, NotUsed]): Source[SendResponse, NotUsed] = in.mapAsync(1)(r => run(sendToRoute(r)))

  def addInvoice(in: Invoice) = run {
    val preimage = if (in.rPreimage.isEmpty) ByteString.copyFrom(randomBytes(32)) else in.rPreimage
    val invoice = node.addInvoice(in.copy(rPreimage = preimage, rHash = ByteString.copyFrom(sha256(preimage.toByteArray))))
    AddInvoiceResponse(invoice.rHash, invoice.paymentRequest, invoice.addIndex)
  }

  def listInvoices(in: ListInvoiceRequest) = run {
    val page = node.invoices.filter(i => i.addIndex > in.indexOffset && (!in.pendingOnly || i.state.isOpen))
      .take(if (in.numMaxInvoices > 0) in.numMaxInvoices.toInt else 100)
    ListInvoiceResponse(page, page.lastOption.fold(in.indexOffset)(_.addIndex), page.headOption.fold(in.indexOffset)(_.addIndex))
  }

  def lookupInvoice(in: PaymentHash) = run {
    if (in.rHash.size != 32) invalid(s"payment hash must be exactly 32 bytes, is ${in.rHash.size}")
    node.invoices.find(_.rHash == in.rHash).getOrElse(notFound("unable to locate invoice"))
  }

  def subscribeInvoices(in: InvoiceSubscription): Source[Invoice, NotUsed] = node.invoiceEvents.subscribe(node.invoices.filter(i =>
    (in.addIndex > 0 && i.addIndex > in.addIndex) || (in.settleIndex > 0 && i.settleIndex > in.settleIndex)))

  def decodePayReq(in: PayReqString) = run(Node.decodePayReq(in.payReq))

  def listPayments(in: ListPaymentsRequest) = run {
    val page = node.payments.filter(p => p.paymentIndex > in.indexOffset && (in.includeIncomplete || p.status.isSucceeded))
      .take(if (in.maxPayments > 0) in.maxPayments.toInt else 100)
    ListPaymentsResponse(page, page.headOption.fold(in.indexOffset)(_.paymentIndex), page.lastOption.fold(in.indexOffset)(_.paymentIndex))
  }

  def deletePayment(in: DeletePaymentRequest) = run {
    val payment = node.payments.find(_.paymentHash == hex(in.paymentHash)).getOrElse(notFound("payment not found"))
    node.payments = node.payments.flatMap(p => if (p != payment) Some(p)
      else if (in.failedHtlcsOnly) Some(p.withHtlcs(p.htlcs.filterNot(_.status.isFailed))) else None)
    DeletePaymentResponse()
  }

  def deleteAllPayments(in: DeleteAllPaymentsRequest) = run {
    node.payments = node.payments.flatMap(p => if (in.failedPaymentsOnly && !p.status.isFailed) Some(p)
      else if (in.failedHtlcsOnly) Some(p.withHtlcs(p.htlcs.filterNot(_.status.isFailed))) else None)
    DeleteAllPaymentsResponse()
  }

  private def edges(unannounced: Boolean) = node.channels.filter(c => unannounced || !c.`private`).map(c =>
    ChannelEdge(c.chanId, c.channelPoint, node.self, c.remotePubkey, c.capacity, node.policies.get(c.chanId), Some(RoutingPolicy(80, 1000, 1))))
  private def nodes = LightningNode(node.self, node.alias, node.color, node.addresses) +:
    (node.peers.map(_.pubKey) ++ node.channels.map(_.remotePubkey)).distinct.map(LightningNode(_))

  def describeGraph(in: ChannelGraphRequest) = run(ChannelGraph(nodes, edges(in.includeUnannounced)))

  def getNodeMetrics(in: NodeMetricsRequest) = run {
    val values = if (!in.types.contains(NodeMetricType.BETWEENNESS_CENTRALITY)) Map.empty[String, Double]
      else betweenness(nodes.map(_.pubKey), edges(true).map(e => (e.node1Pub, e.node2Pub)))
    val max = (values.values ++ Seq(0.0)).max
    NodeMetricsResponse(values.map { case (n, v) => n -> FloatMetric(v, if (max > 0) v / max else 0) })
  }

  def getChanInfo(in: ChanInfoRequest) = run(edges(true).find(_.channelId == in.chanId).getOrElse(notFound(s"channel ${in.chanId} not found")))

  def getNodeInfo(in: NodeInfoRequest) = run {
    val found = nodes.find(_.pubKey == in.pubKey).getOrElse(notFound(s"node ${in.pubKey} not found"))
    val channels = edges(true).filter(e => e.node1Pub == in.pubKey || e.node2Pub == in.pubKey)
    NodeInfo(Some(found), channels.size, channels.map(_.capacity).sum, if (in.includeChannels) channels else Nil)
  }

  def queryRoutes(in: QueryRoutesRequest) =
    run(QueryRoutesResponse(Seq(node.route(in.pubKey, in.amt).getOrElse(notFound("unable to find a path to destination")))))

  def getNetworkInfo(in: NetworkInfoRequest) = run {
    val all = edges(false)
    val degrees = nodes.map(n => all.count(e => e.node1Pub == n.pubKey || e.node2Pub == n.pubKey))
    val sizes = all.map(_.capacity)
    NetworkInfo(nodes.size, all.size, sizes.sum, degrees.sum.toDouble / nodes.size, degrees.max,
      if (sizes.isEmpty) 0 else sizes.sum.toDouble / sizes.size, sizes.minOption.getOrElse(0L), sizes.maxOption.getOrElse(0L))
  }

  def stopDaemon(in: StopRequest) = run { node.stop(); StopResponse() }

  def subscribeChannelGraph(in: GraphTopologySubscription): Source[GraphTopologyUpdate, NotUsed] = node.graphEvents.subscribe()

  def debugLevel(in: DebugLevelRequest) = run {
    if (!in.show && in.levelSpec.nonEmpty) {
      val levels = in.levelSpec.split(",").toSeq.map(_.split("=", 2))
      // Only the level is checked; any subsystem name is stored. lnd rejects subsystems it does
      // not have.
      if (!levels.forall(l => Set("trace", "debug", "info", "warn", "error", "critical")(l.last))) invalid(s"invalid level spec: ${in.levelSpec}")
      levels.foreach(l => node.debugLevels = node.debugLevels.updated(if (l.length == 2) l(0) else "global", l.last))
    }
    DebugLevelResponse(node.debugLevels.map { case (s, l) => s"$s=$l" }.mkString(","))
  }

  def feeReport(in: FeeReportRequest) = run {
    def earned(days: Int) = node.forwards.filter(_.timestamp >= now - days * 86400L).map(_.fee).sum
    FeeReportResponse(node.channels.map { c =>
      val p = node.policies(c.chanId)
      ChannelFeeReport(c.chanId, c.channelPoint, p.feeBaseMsat, p.feeRateMilliMsat)
    }, earned(1), earned(7), earned(30))
  }

  def updateChannelPolicy(in: PolicyUpdateRequest) = run {
    val targets = if (in.global) node.channels.map(Right(_)) else in.chanPoint.toSeq.map(p => node.channels.find(_.channelPoint == point(p)).toRight(p))
    targets.collect { case Right(c) =>
      node.policies += c.chanId -> RoutingPolicy(in.timeLockDelta, in.baseFeeMsat, in.feeRatePpm)
      node.graphEvents.publish(GraphTopologyUpdate(channelUpdates = Seq(node.edgeUpdate(c))))
    }
    PolicyUpdateResponse(targets.collect { case Left(p) => FailedUpdate(Some(OutPoint(p.fundingTxidStr, p.outputIndex)), "channel not found") })
  }

  def forwardingHistory(in: ForwardingHistoryRequest) = run {
    val end = if (in.endTime > 0) in.endTime else now
    val page = node.forwards.sortBy(_.timestamp).filter(f => f.timestamp >= in.startTime && f.timestamp <= end).drop(in.indexOffset)
      .take(if (in.numMaxEvents > 0) in.numMaxEvents else 100)
    ForwardingHistoryResponse(page, in.indexOffset + page.size)
  }

  def exportChannelBackup(in: ExportChannelBackupRequest) =
    run(ChannelBackup(in.chanPoint, node.seal(node.backupOf(node.channel(in.getChanPoint)))))

  def exportAllChannelBackups(in: ChanBackupExportRequest) = run(node.snapshot())

  def verifyChanBackup(in: ChanBackupSnapshot) = run {
    val singles = in.singleChanBackups.toSeq.flatMap(_.chanBackups)
    val multi = in.multiChanBackup.map(_.multiChanBackup).filterNot(_.isEmpty)
    if (singles.nonEmpty && multi.nonEmpty) invalid("give either single backups or a multi backup, not both")
    singles.foreach(b => node.unsealBackup(b.chanBackup))
    multi.foreach(node.unsealBackup)
    VerifyChanBackupResponse()
  }

  def restoreChannelBackups(in: RestoreChanBackupRequest) = run {
    val restored = (in.chanBackups.toSeq.flatMap(_.chanBackups).map(_.chanBackup) ++ Some(in.multiChanBackup).filterNot(_.isEmpty))
      .flatMap(node.unsealBackup).filterNot(c => (node.channels ++ node.pendingChannels).exists(_.channelPoint == c.channelPoint))
    node.pendingChannels ++= restored
    RestoreBackupResponse(restored.size)
  }

  def subscribeChannelBackups(in: ChannelBackupSubscription): Source[ChanBackupSnapshot, NotUsed] = node.backups.subscribe()

  def bakeMacaroon(in: BakeMacaroonRequest) = run {
    if (!node.rootKeys.contains(in.rootKeyId)) node.rootKeys += in.rootKeyId -> randomBytes(32)
    BakeMacaroonResponse(hex(node.bake(in.rootKeyId, in.permissions.map(p => (p.entity, p.action)))))
  }

  def listMacaroonIDs(in: ListMacaroonIDsRequest) = run(ListMacaroonIDsResponse(node.rootKeys.keys.toSeq.sorted))

  /**
   * Root key ID 0 can be deleted here too. lnd refuses to delete the default root key.
   */
  def deleteMacaroonID(in: DeleteMacaroonIDRequest) = run {
    val deleted = node.rootKeys.contains(in.rootKeyId)
    node.rootKeys -= in.rootKeyId
    DeleteMacaroonIDResponse(deleted)
  }

  /** Each Lightning method's permission: its entity from the name, read for a method that only looks. */
  def listPermissions(in: ListPermissionsRequest) = run {
    val entities = Seq("Invoice" -> "invoices", "Macaroon" -> "macaroon", "Permission" -> "macaroon", "Middleware" -> "macaroon",
      "Message" -> "message", "Peer" -> "peers", "Address" -> "address", "Coins" -> "onchain", "Many" -> "onchain",
      "Unspent" -> "onchain", "Transactions" -> "onchain", "WalletBalance" -> "onchain", "EstimateFee" -> "onchain",
      "Info" -> "info", "Debug" -> "info", "Stop" -> "info", "Graph" -> "info", "Node" -> "info", "Network" -> "info")
    val reads = Seq("Get", "List", "Describe", "Lookup", "Subscribe", "Query", "Estimate", "Decode", "Verify", "Fee", "Closed",
      "Pending", "Wallet", "Channel", "Forwarding", "Export")
    // Only the Lightning service's methods are listed, with entity and action taken from words in
    // their names. lnd lists every RPC service's methods from a fixed table.
    ListPermissionsResponse(LnrpcProto.javaDescriptor.findServiceByName("Lightning").getMethods.asScala.map(_.getName).map { m =>
      val entity = entities.collectFirst { case (word, e) if m.contains(word) => e }.getOrElse("offchain")
      s"/lnrpc.Lightning/$m" -> MacaroonPermissionList(Seq(MacaroonPermission(entity, if (reads.exists(m.startsWith)) "read" else "write")))
    }.toMap)
  }

  def checkMacaroonPermissions(in: CheckMacPermRequest) = run(CheckMacPermResponse(node.unseal(in.macaroon.toByteArray)
    .exists { case (_, held) => in.permissions.forall(p => held.contains((p.entity, p.action))) }))

  def registerRPCMiddleware(in: Source[RPCMiddlewareResponse, NotUsed]): Source[RPCMiddlewareRequest, NotUsed] =
    in.collect { case r if r.register.isDefined => r.getRegister }.zipWithIndex
      .map { case (r, i) => RPCMiddlewareRequest(i + 1, r.middlewareName, r.customMacaroonCaveatName) }

  /** The imaginary peer echoes each custom message back. */
  def sendCustomMessage(in: SendCustomMessageRequest) = run {
    node.peer(hex(in.peer))
    node.customMessages.publish(CustomMessage(in.peer, in.`type`, in.data))
    SendCustomMessageResponse()
  }

  def subscribeCustomMessages(in: SubscribeCustomMessagesRequest): Source[CustomMessage, NotUsed] = node.customMessages.subscribe()
}
