/*
 * Exercises the Lightning service through DefaultLightningClient against a node started in this
 * process. It checks the RPC answers and, where needed, the node's own fields such as self,
 * channels and its event topics. The arithmetic assumes the node starts with 1750000 sat in
 * outputs of 1000000, 500000 and 250000, and that each open or send mines one block. Stream tests
 * subscribe first and wait with subscribed until the node sees the subscriber, and only then cause
 * the events.
 */
import akka.stream.scaladsl.{Sink, Source}
import com.google.protobuf.ByteString
import io.grpc.Status.Code
import lnrpc._
import org.junit.Assert._
import org.junit.Test
import stubs.Node.{bytes, hex, sha256}
import stubs.NodeSettings

import Fixture._

class LightningTest {
  /**
   * JUnit creates a new instance for each test method, so each test starts from a fresh node with
   * the same starting state.
   */
  private val (node, settings) = start()
  private val lightning = DefaultLightningClient(settings)
  /**
   * Peer identities as 66-character hex strings, passed through bytes wherever a request wants raw
   * key bytes, while listPeers and events report them in hex.
   */
  private val alice = "03" + "aa" * 32
  private val bob = "03" + "bb" * 32

  /**
   * Connects each peer in turn, all at the same network address, and awaits each call before the
   * next.
   */
  private def connect(peers: String*): Unit = peers.foreach(p => await(lightning.connectPeer(ConnectPeerRequest(Some(LightningAddress(p, "127.0.0.2:9735"))))))
  /**
   * The third argument, 1000, ends up on the remote side: opens of 300000 and 200000 give a
   * channel balance of 498000 local and 2000 remote.
   */
  private def open(peer: String, amount: Long, priv: Boolean = false): ChannelPoint =
    await(lightning.openChannelSync(OpenChannelRequest(bytes(peer), amount, 1000, `private` = priv)))
  private def balance = await(lightning.walletBalance(WalletBalanceRequest())).totalBalance
  /**
   * A failed payment still completes the future, and the reason comes back in paymentError, as the
   * payments test checks.
   */
  private def pay(request: String) = await(lightning.sendPaymentSync(SendRequest(paymentRequest = request)))

  @Test def infoRecoveryNetworkAndDebugLevel(): Unit = {
    connect(alice, bob)
    open(alice, 300000)
    val info = await(lightning.getInfo(GetInfoRequest()))
    // Two peers are connected and one channel is active, and the open has raised the block height
    // to 101.
    assertEquals((node.self, "stand-in", 2, 1, 101), (info.identityPubkey, info.alias, info.numPeers, info.numActiveChannels, info.blockHeight))
    assertFalse(await(lightning.getRecoveryInfo(GetRecoveryInfoRequest())).recoveryMode)
    // Setting up the wallet with a recovery window of 100 is what switches recovery mode on.
    await(DefaultWalletUnlockerClient(settings).initWallet(InitWalletRequest(ByteString.copyFromUtf8("password"), recoveryWindow = 100)))
    assertTrue(await(lightning.getRecoveryInfo(GetRecoveryInfoRequest())).recoveryMode)
    val network = await(lightning.getNetworkInfo(NetworkInfoRequest()))
    // The three nodes are self, alice and bob, and the single 300000 channel gives the total
    // capacity and an out-degree of one.
    assertEquals((3, 1, 300000L, 1), (network.numNodes, network.numChannels, network.totalNetworkCapacity, network.maxOutDegree))
    // A bare level sets the global entry, a SUBSYSTEM=level spec is appended after it, and show
    // returns the combined spec.
    assertEquals("global=debug", await(lightning.debugLevel(DebugLevelRequest(levelSpec = "debug"))).subSystems)
    await(lightning.debugLevel(DebugLevelRequest(levelSpec = "PEER=trace")))
    assertEquals("global=debug,PEER=trace", await(lightning.debugLevel(DebugLevelRequest(show = true))).subSystems)
    // An unknown level name is rejected as INVALID_ARGUMENT.
    fails(Code.INVALID_ARGUMENT, lightning.debugLevel(DebugLevelRequest(levelSpec = "loud")))
  }

  @Test def stopDaemonAnswersThenStops(): Unit = {
    // Uses its own node, so stopping it leaves this instance's node running.
    val own = DefaultLightningClient(start()._2)
    await(own.stopDaemon(StopRequest()))
    val end = System.currentTimeMillis + 10000
    // stopDaemon replies before the node goes down, so getInfo is retried every 100 ms for up to
    // ten seconds until it fails.
    while (scala.util.Try(await(own.getInfo(GetInfoRequest()))).isSuccess && System.currentTimeMillis < end) Thread.sleep(100)
    assertTrue(scala.util.Try(await(own.getInfo(GetInfoRequest()))).isFailure)
  }

  @Test def walletBalanceAddressesUnspentAndTransactions(): Unit = {
    // The starting balance is the sum of the three starting outputs listed below.
    assertEquals(1750000L, balance)
    val address = await(lightning.newAddress(NewAddressRequest())).address
    assertNotEquals(address, await(lightning.newAddress(NewAddressRequest())).address)
    assertEquals(Set(1000000L, 500000L, 250000L), await(lightning.listUnspent(ListUnspentRequest(1, 1))).utxos.map(_.amountSat).toSet)
    val stream = lightning.subscribeTransactions(GetTransactionsRequest()).take(1).runWith(Sink.head)
    subscribed(node.walletTxs)
    await(lightning.sendCoins(SendCoinsRequest(address, 100000)))
    // The streamed transaction is the one that getTransactions finds in blocks 101 to 101, the
    // block the send mined.
    assertEquals(await(stream).txHash, await(lightning.getTransactions(GetTransactionsRequest(101, 101))).transactions.map(_.txHash).head)
    assertEquals(2, await(lightning.getTransactions(GetTransactionsRequest())).transactions.size)
    assertEquals(Seq(100000L), await(lightning.listUnspent(ListUnspentRequest(1, 1))).utxos.map(_.amountSat).filter(_ == 100000L))
    // Before the send, the starting outputs matched (1, 1). After its block they match (2, 0), and
    // only two are left because the send spent one.
    assertEquals(2, await(lightning.listUnspent(ListUnspentRequest(2, 0))).utxos.size)
  }

  @Test def feesAndSending(): Unit = {
    val fast = await(lightning.estimateFee(EstimateFeeRequest(Map("bcrt1qdest" -> 100000L), 1)))
    val slow = await(lightning.estimateFee(EstimateFeeRequest(Map("bcrt1qdest" -> 100000L), 25)))
    // A one-block target costs 50 sat/vbyte and a 25-block target costs 2, so the same
    // transaction's fee differs by a factor of 50 / 2 = 25.
    assertEquals((50L, 2L), (fast.satPerVbyte, slow.satPerVbyte))
    assertEquals(fast.feeSat, 25 * slow.feeSat)
    val txid = await(lightning.sendCoins(SendCoinsRequest("bcrt1qdest", 100000, satPerByte = 10))).txid
    // At 10 sat/byte, one input and two outputs come to 11 + 68 + 2 × 31 = 141 vbytes, a fee of
    // 1410, leaving 1648590.
    assertEquals(1750000L - 100000 - 10 * (11 + 68 + 2 * 31), balance)
    assertEquals(txid, await(lightning.getTransactions(GetTransactionsRequest(101))).transactions.head.txHash)
    await(lightning.sendMany(SendManyRequest(Map("bcrt1qa" -> 1000000L, "bcrt1qb" -> 400000L), satPerByte = 1)))
    // At 1 sat/byte, three inputs and three outputs come to 11 + 204 + 93 = 308 sat, leaving
    // 248282 after the 1400000 sent.
    assertEquals(1750000L - 100000 - 1410 - 1400000 - (11 + 68 * 3 + 31 * 3), balance)
    // Sending the whole balance leaves nothing for the fee, so it fails with FAILED_PRECONDITION,
    // and an empty address fails with INVALID_ARGUMENT.
    fails(Code.FAILED_PRECONDITION, lightning.sendCoins(SendCoinsRequest("bcrt1qdest", balance)))
    fails(Code.INVALID_ARGUMENT, lightning.sendCoins(SendCoinsRequest("", 1000)))
  }

  @Test def signAndVerifyMessages(): Unit = {
    val msg = ByteString.copyFromUtf8("hello")
    val signature = await(lightning.signMessage(SignMessageRequest(msg))).signature
    // Verification recovers the signer's key, which must be the node's own.
    assertEquals(VerifyMessageResponse(true, node.self), await(lightning.verifyMessage(VerifyMessageRequest(msg, signature))))
    // Changing one letter of the message makes the same signature invalid.
    assertFalse(await(lightning.verifyMessage(VerifyMessageRequest(ByteString.copyFromUtf8("hullo"), signature))).valid)
  }

  @Test def peersConnectDisconnectAndEvents(): Unit = {
    // take(3) expects exactly alice online, bob online and bob offline, so the rejected connect
    // and disconnect below must add no events.
    val events = lightning.subscribePeerEvents(PeerEventSubscription()).take(3).runWith(Sink.seq)
    subscribed(node.peerEvents)
    connect(alice, bob)
    // Connecting an already connected peer fails with FAILED_PRECONDITION.
    fails(Code.FAILED_PRECONDITION, lightning.connectPeer(ConnectPeerRequest(Some(LightningAddress(alice, "127.0.0.2:9735")))))
    assertEquals(Seq(alice, bob), await(lightning.listPeers(ListPeersRequest())).peers.map(_.pubKey))
    open(alice, 100000)
    // A peer with an open channel cannot be disconnected, but bob, who has none, can.
    fails(Code.FAILED_PRECONDITION, lightning.disconnectPeer(DisconnectPeerRequest(alice)))
    await(lightning.disconnectPeer(DisconnectPeerRequest(bob)))
    assertEquals(Seq(alice), await(lightning.listPeers(ListPeersRequest())).peers.map(_.pubKey))
    assertEquals(Seq(alice -> PeerEvent.EventType.PEER_ONLINE, bob -> PeerEvent.EventType.PEER_ONLINE, bob -> PeerEvent.EventType.PEER_OFFLINE),
      await(events).map(e => e.pubKey -> e.`type`))
  }

  @Test def openingChannels(): Unit = {
    val carol = "03" + "cc" * 32
    connect(alice, bob)
    // The first update is pending and the second is open, and both name the same funding txid.
    val updates = await(lightning.openChannel(OpenChannelRequest(bytes(alice), 200000)).runWith(Sink.seq))
    assertTrue(updates(0).chanPending.isDefined)
    assertEquals(hex(updates(0).getChanPending.txid), updates(1).getChanOpen.getChannelPoint.fundingTxidStr)
    // Carol is not connected, so the batch fails as NOT_FOUND and the node keeps only the earlier
    // channel, without opening bob's half.
    fails(Code.NOT_FOUND, lightning.batchOpenChannel(BatchOpenChannelRequest(Seq(BatchOpenChannel(bytes(bob), 100000), BatchOpenChannel(bytes(carol), 100000)))))
    assertEquals(1, node.channels.size)
    // With both peers connected, the batch opens two channels, three in all.
    assertEquals(2, await(lightning.batchOpenChannel(BatchOpenChannelRequest(Seq(BatchOpenChannel(bytes(bob), 100000), BatchOpenChannel(bytes(alice), 50000))))).pendingChannels.size)
    assertEquals(3, await(lightning.listChannels(ListChannelsRequest())).channels.size)
    // The pending channel id is 32 bytes of text: it can be registered and cancelled once, and a
    // second cancel fails with NOT_FOUND.
    val id = ByteString.copyFromUtf8("pending-channel-id-0123456789abc")
    await(lightning.fundingStateStep(FundingTransitionMsg(shimRegister = Some(FundingShim(id)))))
    await(lightning.fundingStateStep(FundingTransitionMsg(shimCancel = Some(FundingShimCancel(id)))))
    fails(Code.NOT_FOUND, lightning.fundingStateStep(FundingTransitionMsg(shimCancel = Some(FundingShimCancel(id)))))

    val dave = "03" + "dd" * 32
    connect(carol, dave)
    // preMaterialize gives a queue for answers together with the Source that is sent as the
    // request stream, so answers can be pushed after proposals arrive.
    val (answers, in) = Source.queue[ChannelAcceptResponse](8).preMaterialize()
    val proposals = lightning.channelAcceptor(in).runWith(Sink.queue())
    // Proposals from carol and dave may arrive in either order, so they are keyed by hex pubkey
    // before answering.
    val byPeer = Seq(await(proposals.pull()).get, await(proposals.pull()).get).map(p => hex(p.nodePubkey) -> p.pendingChanId).toMap
    assertEquals(Set(carol, dave), byPeer.keySet)
    answers.offer(ChannelAcceptResponse(true, byPeer(carol)))
    answers.offer(ChannelAcceptResponse(false, byPeer(dave)))
    val end = System.currentTimeMillis + 10000
    // The accepted channel appears asynchronously, so channels is read under the node's lock for
    // up to ten seconds until it holds four.
    while (node.synchronized(node.channels.size) < 4 && System.currentTimeMillis < end) Thread.sleep(10)
    val inbound = await(lightning.listChannels(ListChannelsRequest(peer = bytes(carol)))).channels
    // Only carol's channel exists: 200000 capacity, 10000 local balance, opened by the peer, while
    // the rejected dave has none.
    assertEquals(Seq((200000L, 10000L, false)), inbound.map(c => (c.capacity, c.localBalance, c.initiator)))
    assertTrue(await(lightning.listChannels(ListChannelsRequest(peer = bytes(dave)))).channels.isEmpty)
  }

  @Test def listingBalancingAndClosingChannels(): Unit = {
    connect(alice, bob)
    // take(4) expects two opens and then two closes, and the later open and abandon happen after
    // the stream has ended.
    val events = lightning.subscribeChannelEvents(ChannelEventSubscription()).take(4).runWith(Sink.seq)
    subscribed(node.channelEvents)
    val a = open(alice, 300000)
    val b = open(bob, 200000, priv = true)
    // privateOnly returns bob alone, whose channel was opened with priv.
    assertEquals(Seq(bob), await(lightning.listChannels(ListChannelsRequest(privateOnly = true))).channels.map(_.remotePubkey))
    assertEquals(ChannelBalanceResponse(498000, 2000), await(lightning.channelBalance(ChannelBalanceRequest())))
    val before = balance
    val closing = await(lightning.closeChannel(CloseChannelRequest(Some(a))).runWith(Sink.seq))
    assertEquals(hex(closing(0).getClosePending.txid), hex(closing(1).getChanClose.closingTxid))
    // A cooperative close of the 300000 channel returns 299000 to the wallet, because the 1000
    // pushed at open stays with alice.
    assertEquals(before + 299000, balance)
    await(lightning.closeChannel(CloseChannelRequest(Some(b), force = true)).runWith(Sink.seq))
    // After a force close, bob's 199000 sits in limbo and the wallet balance is unchanged.
    assertEquals(199000L, await(lightning.pendingChannels(PendingChannelsRequest())).totalLimboBalance)
    assertEquals(before + 299000, balance)
    assertEquals(Seq(ChannelCloseSummary.ClosureType.LOCAL_FORCE_CLOSE),
      await(lightning.closedChannels(ClosedChannelsRequest(localForce = true))).channels.map(_.closeType))
    assertEquals(2, await(lightning.closedChannels(ClosedChannelsRequest())).channels.size)
    assertEquals(Seq("OPEN_CHANNEL", "OPEN_CHANNEL", "CLOSED_CHANNEL", "CLOSED_CHANNEL"), await(events).map(_.`type`.name))
    val c = open(alice, 100000)
    await(lightning.abandonChannel(AbandonChannelRequest(Some(c))))
    // Abandoning removes the channel from the open list and records it as an abandoned closed
    // channel, and a second abandon fails with NOT_FOUND.
    assertTrue(await(lightning.listChannels(ListChannelsRequest())).channels.isEmpty)
    assertEquals(1, await(lightning.closedChannels(ClosedChannelsRequest(abandoned = true))).channels.size)
    fails(Code.NOT_FOUND, lightning.abandonChannel(AbandonChannelRequest(Some(c))))
  }

  @Test def invoices(): Unit = {
    val preimage = ByteString.copyFrom(sha256("preimage".getBytes))
    val added = await(lightning.addInvoice(Invoice(memo = "coffee", rPreimage = preimage, value = 5000)))
    // The invoice hash is the SHA-256 of the given preimage.
    assertEquals(ByteString.copyFrom(sha256(preimage.toByteArray)), added.rHash)
    // Reusing a preimage that an invoice already has fails with INVALID_ARGUMENT.
    fails(Code.INVALID_ARGUMENT, lightning.addInvoice(Invoice(rPreimage = preimage)))
    val decoded = await(lightning.decodePayReq(PayReqString(added.paymentRequest)))
    assertEquals((node.self, hex(added.rHash), 5000L, "coffee"), (decoded.destination, decoded.paymentHash, decoded.numSatoshis, decoded.description))
    assertEquals("coffee", await(lightning.lookupInvoice(PaymentHash(added.rHash))).memo)
    // A five-byte payment hash fails with INVALID_ARGUMENT rather than NOT_FOUND.
    fails(Code.INVALID_ARGUMENT, lightning.lookupInvoice(PaymentHash(ByteString.copyFromUtf8("short"))))
    // addIndex = 1 skips coffee's addition, so tea, cake and then coffee's settlement give the
    // three memos.
    val stream = lightning.subscribeInvoices(InvoiceSubscription(addIndex = 1)).take(3).runWith(Sink.seq)
    await(lightning.addInvoice(Invoice(memo = "tea", value = 100)))
    subscribed(node.invoiceEvents)
    await(lightning.addInvoice(Invoice(memo = "cake", value = 200)))
    pay(added.paymentRequest)
    assertEquals(Seq("tea", "cake", "coffee"), await(stream).map(_.memo))
    // Paging from offset 1 with one entry gives tea, the invoice at index 2, and reports 2 as the
    // last offset.
    val page = await(lightning.listInvoices(ListInvoiceRequest(indexOffset = 1, numMaxInvoices = 1)))
    assertEquals((Seq("tea"), 2L), (page.invoices.map(_.memo), page.lastIndexOffset))
    // pendingOnly leaves out coffee, which the payment settled.
    assertEquals(Seq("tea", "cake"), await(lightning.listInvoices(ListInvoiceRequest(pendingOnly = true))).invoices.map(_.memo))
  }

  @Test def payments(): Unit = {
    val invoice = await(lightning.addInvoice(Invoice(value = 1000)))
    val paid = pay(invoice.paymentRequest)
    // A success has an empty paymentError and a preimage whose hash is the invoice hash.
    assertEquals(("", invoice.rHash), (paid.paymentError, ByteString.copyFrom(sha256(paid.paymentPreimage.toByteArray))))
    assertTrue(await(lightning.lookupInvoice(PaymentHash(invoice.rHash))).state.isSettled)
    // Paying alice directly with no channel fails with no route, and once a channel exists the
    // already settled hash fails with incorrect payment details.
    assertEquals("no route", await(lightning.sendPaymentSync(SendRequest(bytes(alice), 10, invoice.rHash))).paymentError)
    connect(alice)
    open(alice, 100000)
    assertEquals("incorrect payment details", await(lightning.sendPaymentSync(SendRequest(bytes(alice), 10, invoice.rHash))).paymentError)
    val second = await(lightning.addInvoice(Invoice(value = 10)))
    val third = await(lightning.addInvoice(Invoice(value = 20)))
    // Each request on the stream gets its own answer: the second invoice is paid, and the other
    // request, whose hash matches no invoice, is not.
    val streamed = await(lightning.sendPayment(Source(Seq(SendRequest(paymentRequest = second.paymentRequest),
      SendRequest(paymentHash = ByteString.copyFrom(new Array[Byte](32)), amt = 5)))).runWith(Sink.seq))
    assertEquals(Seq("", "incorrect payment details"), streamed.map(_.paymentError))
    // The first send to the third invoice's hash pays it, and the same request sent again over the
    // stream fails.
    assertEquals("", await(lightning.sendToRouteSync(SendToRouteRequest(third.rHash, Some(Route(totalAmtMsat = 20000))))).paymentError)
    assertEquals(Seq("incorrect payment details"),
      await(lightning.sendToRoute(Source.single(SendToRouteRequest(third.rHash, Some(Route(totalAmtMsat = 20000))))).runWith(Sink.seq)).map(_.paymentError))
    assertEquals(3, await(lightning.listPayments(ListPaymentsRequest())).payments.size)
    // Three payments succeeded and four failed: no route, the settled hash to alice, the streamed
    // unknown hash, and the repeated route send.
    assertEquals(7, await(lightning.listPayments(ListPaymentsRequest(includeIncomplete = true))).payments.size)
    // bytes(hex(...)) round-trips the hash, and dropping only the failed attempts of a successful
    // payment leaves all seven payments.
    await(lightning.deletePayment(DeletePaymentRequest(bytes(hex(invoice.rHash)), failedHtlcsOnly = true)))
    assertEquals(7, await(lightning.listPayments(ListPaymentsRequest(includeIncomplete = true))).payments.size)
    await(lightning.deleteAllPayments(DeleteAllPaymentsRequest(failedPaymentsOnly = true, failedHtlcsOnly = true)))
    // With failedHtlcsOnly, the failed payments stay listed but lose their failed attempts.
    assertTrue(await(lightning.listPayments(ListPaymentsRequest(includeIncomplete = true))).payments.forall(_.htlcs.forall(!_.status.isFailed)))
    await(lightning.deleteAllPayments(DeleteAllPaymentsRequest(failedPaymentsOnly = true)))
    // Without failedHtlcsOnly, the four failed payments themselves are removed, leaving three.
    assertEquals(3, await(lightning.listPayments(ListPaymentsRequest(includeIncomplete = true))).payments.size)
    await(lightning.deletePayment(DeletePaymentRequest(invoice.rHash)))
    assertEquals(2, await(lightning.listPayments(ListPaymentsRequest(includeIncomplete = true))).payments.size)
    pay(await(lightning.addInvoice(Invoice(value = 1))).paymentRequest)
    // Indexes keep counting after deletions: the new payment has index 8 and attempt id 7, and
    // offset 7 returns only it.
    val page = await(lightning.listPayments(ListPaymentsRequest(includeIncomplete = true, indexOffset = 7, maxPayments = 1)))
    assertEquals(Seq((8L, Seq(7L))), page.payments.map(p => (p.paymentIndex, p.htlcs.map(_.attemptId))))
  }

  @Test def graphMetricsAndRoutes(): Unit = {
    connect(alice, bob)
    val updates = lightning.subscribeChannelGraph(GraphTopologySubscription()).take(2).runWith(Sink.seq)
    subscribed(node.graphEvents)
    open(alice, 300000)
    open(bob, 100000, priv = true)
    // Both channel updates arrive on the graph stream, including the private one.
    assertEquals(Seq(300000L, 100000L), await(updates).flatMap(_.channelUpdates).map(_.capacity))
    // describeGraph hides the private channel unless includeUnannounced is set.
    assertEquals(1, await(lightning.describeGraph(ChannelGraphRequest())).edges.size)
    val graph = await(lightning.describeGraph(ChannelGraphRequest(includeUnannounced = true)))
    assertEquals((3, 2), (graph.nodes.size, graph.edges.size))
    val metrics = await(lightning.getNodeMetrics(NodeMetricsRequest(Seq(NodeMetricType.BETWEENNESS_CENTRALITY)))).betweennessCentrality
    // Alice and bob are linked only through the node, so its betweenness is 1.0, also when
    // normalised, and alice's is 0.0.
    assertEquals((1.0, 1.0, 0.0), (metrics(node.self).value, metrics(node.self).normalizedValue, metrics(alice).value))
    assertEquals(alice, await(lightning.getChanInfo(ChanInfoRequest(graph.edges.head.channelId))).node2Pub)
    fails(Code.NOT_FOUND, lightning.getChanInfo(ChanInfoRequest(42)))
    val info = await(lightning.getNodeInfo(NodeInfoRequest(node.self, includeChannels = true)))
    // Node info counts both channels, with 300000 + 100000 = 400000 capacity.
    assertEquals((2, 400000L, 2), (info.numChannels, info.totalCapacity, info.channels.size))
    val route = await(lightning.queryRoutes(QueryRoutesRequest(alice, 200000))).routes.head
    assertEquals(Seq(alice), route.hops.map(_.pubKey))
    // Bob is reached only over the 100000 private channel, and a 200000 route to him fails with
    // NOT_FOUND.
    fails(Code.NOT_FOUND, lightning.queryRoutes(QueryRoutesRequest(bob, 200000)))
  }

  @Test def feesPoliciesAndForwardingHistory(): Unit = {
    connect(alice)
    val a = open(alice, 300000)
    val report = await(lightning.feeReport(FeeReportRequest()))
    // The node's forwarding fees are 50, 35 and 20 in index order, and the report sums the last
    // day (20), week (20 + 35 = 55) and month (55 + 50 = 105).
    assertEquals((20L, 55L, 105L), (report.dayFeeSum, report.weekFeeSum, report.monthFeeSum))
    val unknown = ChannelPoint("00" * 32, 7)
    assertTrue(await(lightning.updateChannelPolicy(PolicyUpdateRequest(global = true, baseFeeMsat = 2000, feeRatePpm = 300))).failedUpdates.isEmpty)
    // An unknown channel point comes back in failedUpdates with its txid and index instead of
    // failing the call.
    assertEquals(Seq(("00" * 32, 7)), await(lightning.updateChannelPolicy(PolicyUpdateRequest(chanPoint = Some(unknown), baseFeeMsat = 1)))
      .failedUpdates.map(_.getOutpoint).map(o => (o.txidStr, o.outputIndex)))
    // The global update set the one channel to 2000 msat base and 300 ppm.
    assertEquals(Seq((2000L, 300L)), await(lightning.feeReport(FeeReportRequest())).channelFees.map(f => (f.baseFeeMsat, f.feePerMil)))
    val first = await(lightning.forwardingHistory(ForwardingHistoryRequest(numMaxEvents = 2)))
    // With two events per page, lastOffsetIndex 2 is where the next page starts, and that page
    // holds the 20 fee.
    assertEquals((Seq(50L, 35L), 2), (first.forwardingEvents.map(_.fee), first.lastOffsetIndex))
    assertEquals(Seq(20L), await(lightning.forwardingHistory(ForwardingHistoryRequest(indexOffset = 2))).forwardingEvents.map(_.fee))
    // A start time five days back keeps 35 and 20, which come in index order and are reversed
    // here.
    assertEquals(Seq(20L, 35L), await(lightning.forwardingHistory(ForwardingHistoryRequest(startTime = System.currentTimeMillis / 1000 - 5 * 86400)))
      .forwardingEvents.map(_.fee).reverse)
  }

  @Test def channelBackups(): Unit = {
    connect(alice, bob)
    val snapshots = lightning.subscribeChannelBackups(ChannelBackupSubscription()).take(2).runWith(Sink.seq)
    subscribed(node.backups)
    val a = open(alice, 300000)
    open(bob, 100000)
    // Each open produces a multi-channel backup snapshot, first with one channel point and then
    // with two.
    assertEquals(Seq(1, 2), await(snapshots).map(_.getMultiChanBackup.chanPoints.size))
    val single = await(lightning.exportChannelBackup(ExportChannelBackupRequest(Some(a))))
    val all = await(lightning.exportAllChannelBackups(ChanBackupExportRequest()))
    await(lightning.verifyChanBackup(ChanBackupSnapshot(singleChanBackups = Some(ChannelBackups(Seq(single))))))
    await(lightning.verifyChanBackup(all.copy(singleChanBackups = None)))
    // A snapshot carrying both single and multi backups fails with INVALID_ARGUMENT, as does a
    // single backup with its first byte flipped.
    fails(Code.INVALID_ARGUMENT, lightning.verifyChanBackup(all))
    val broken = single.chanBackup.toByteArray
    broken(0) = (broken(0) ^ 1).toByte
    fails(Code.INVALID_ARGUMENT, lightning.verifyChanBackup(ChanBackupSnapshot(Some(ChannelBackups(Seq(single.withChanBackup(ByteString.copyFrom(broken))))))))
    await(lightning.abandonChannel(AbandonChannelRequest(Some(a))))
    // After alice's channel is abandoned, restoring the earlier multi backup restores that one
    // channel, which then shows as pending open.
    assertEquals(1, await(lightning.restoreChannelBackups(RestoreChanBackupRequest(multiChanBackup = all.getMultiChanBackup.multiChanBackup))).numRestored)
    assertEquals(Seq(alice), await(lightning.pendingChannels(PendingChannelsRequest())).pendingOpenChannels.map(_.remotePubkey))
  }

  @Test def macaroons(): Unit = {
    val read = Seq(MacaroonPermission("info", "read"))
    // Bakes a macaroon that allows only info read, under root key id 7.
    val macaroon = bytes(await(lightning.bakeMacaroon(BakeMacaroonRequest(read, 7))).macaroon)
    // Root key 0 already exists besides the new key 7.
    assertEquals(Seq(0L, 7L), await(lightning.listMacaroonIDs(ListMacaroonIDsRequest())).rootKeyIds)
    assertTrue(await(lightning.checkMacaroonPermissions(CheckMacPermRequest(macaroon, read))).valid)
    assertFalse(await(lightning.checkMacaroonPermissions(CheckMacPermRequest(macaroon, Seq(MacaroonPermission("info", "write"))))).valid)
    assertTrue(await(lightning.deleteMacaroonID(DeleteMacaroonIDRequest(7))).deleted)
    // Deleting root key 7 invalidates the macaroon baked with it.
    assertFalse(await(lightning.checkMacaroonPermissions(CheckMacPermRequest(macaroon, read))).valid)
    val permissions = await(lightning.listPermissions(ListPermissionsRequest())).methodPermissions
    // The node lists permissions for 65 methods, and GetInfo needs the same info read that was
    // baked above.
    assertEquals(65, permissions.size)
    assertEquals(read, permissions("/lnrpc.Lightning/GetInfo").permissions)
    assertEquals(Seq(MacaroonPermission("invoices", "write")), permissions("/lnrpc.Lightning/AddInvoice").permissions)
    // Source.never keeps the request stream open after the registration, so the call stays alive
    // until take(1) receives the acknowledgement.
    val acks = lightning.registerRPCMiddleware(Source.single(RPCMiddlewareResponse(Some(MiddlewareRegistration("audit", "audit-caveat"))))
      .concat(Source.never)).take(1).runWith(Sink.seq)
    assertEquals(Seq(RPCMiddlewareRequest(1, "audit", "audit-caveat")), await(acks))
  }

  @Test def customMessages(): Unit = {
    val received = lightning.subscribeCustomMessages(SubscribeCustomMessagesRequest()).take(1).runWith(Sink.head)
    subscribed(node.customMessages)
    // A custom message to an unconnected peer fails with NOT_FOUND, and once alice connects, the
    // message reaches the subscriber unchanged.
    fails(Code.NOT_FOUND, lightning.sendCustomMessage(SendCustomMessageRequest(bytes(alice), 32768, ByteString.copyFromUtf8("hi"))))
    connect(alice)
    await(lightning.sendCustomMessage(SendCustomMessageRequest(bytes(alice), 32768, ByteString.copyFromUtf8("hi"))))
    assertEquals(CustomMessage(bytes(alice), 32768, ByteString.copyFromUtf8("hi")), await(received))
  }
}
