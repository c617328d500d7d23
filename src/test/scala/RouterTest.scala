/*
 * Exercises the router client against a freshly started in-memory node: sending and tracking
 * payments, building and paying routes, mission-control probabilities, HTLC interception and
 * channel status. Each test instance gets its own node from start(), and reaches it through a
 * Lightning client and a router client built from the same settings. The helpers invoice and
 * channel set up the state a test needs, either an open invoice or a channel to the fixed peer
 * alice. Later calls in a test rely on that earlier state, so the order of calls within a test
 * matters.
 */
import akka.stream.scaladsl.{Sink, Source}
import com.google.protobuf.ByteString
import dalnerex._
import io.grpc.Status.Code
import lnrpc._
import org.junit.Assert._
import org.junit.Test
import stubs.Node.{bytes, hex, sha256}

import Fixture._

class RouterTest {
  private val (node, settings) = start()
  private val lightning = DefaultLightningClient(settings)
  private val router = DefaultRouterClient(settings)
  private val alice = "03" + "aa" * 32
  private def invoice(value: Long) = await(lightning.addInvoice(Invoice(value = value)))
  /**
   * Connects to alice and opens a 300000 channel, returning its funding point. It can run only
   * once per node, because connectPeer refuses a peer that is already connected.
   */
  private def channel(): ChannelPoint = {
    await(lightning.connectPeer(ConnectPeerRequest(Some(LightningAddress(alice, "127.0.0.2:9735")))))
    await(lightning.openChannelSync(OpenChannelRequest(bytes(alice), 300000)))
  }

  @Test def sendAndTrackPayments(): Unit = {
    val first = invoice(1000)
    // The V2 stream ends after exactly two updates, in flight and then succeeded. The last
    // update's hex preimage is turned back into bytes and must hash to the invoice's rHash.
    val sent = await(router.sendPaymentV2(SendPaymentRequest(paymentRequest = first.paymentRequest)).runWith(Sink.seq))
    assertEquals(Seq("IN_FLIGHT", "SUCCEEDED"), sent.map(_.status.name))
    assertEquals(first.rHash, ByteString.copyFrom(sha256(bytes(sent.last.paymentPreimage).toByteArray)))
    // No channel is open, so paying alice directly finds no route. The first update carries no
    // failure reason, and the final one carries NO_ROUTE.
    val failed = await(router.sendPaymentV2(SendPaymentRequest(bytes(alice), 10, ByteString.copyFrom(sha256("x".getBytes)))).runWith(Sink.seq))
    assertEquals(Seq(PaymentFailureReason.FAILURE_REASON_NONE, PaymentFailureReason.FAILURE_REASON_NO_ROUTE), failed.map(_.failureReason))
    // Tracking a payment that has already finished yields only its final state, not the in-flight
    // one.
    assertEquals(Seq("SUCCEEDED"), await(router.trackPaymentV2(TrackPaymentRequest(first.rHash)).runWith(Sink.seq)).map(_.status.name))
    val second = invoice(2000)
    assertEquals(Seq(PaymentState.IN_FLIGHT, PaymentState.SUCCEEDED),
      await(router.sendPayment(SendPaymentRequest(paymentRequest = second.paymentRequest)).runWith(Sink.seq)).map(_.state))
    // The legacy tracker reports the V2 NO_ROUTE failure as FAILED_NO_ROUTE. paymentHash is hex,
    // so it is converted back to bytes for the lookup.
    assertEquals(Seq(PaymentState.FAILED_NO_ROUTE), await(router.trackPayment(TrackPaymentRequest(bytes(failed.last.paymentHash))).runWith(Sink.seq)).map(_.state))
    fails(Code.NOT_FOUND, router.trackPaymentV2(TrackPaymentRequest(ByteString.copyFrom(new Array[Byte](32)))).runWith(Sink.seq))
    // Three payments are expected: the two invoices paid and the failed one. The failed one
    // appears only because includeIncomplete is set.
    assertEquals(3, await(lightning.listPayments(ListPaymentsRequest(includeIncomplete = true))).payments.size)
  }

  @Test def routesBuiltAndPaid(): Unit = {
    val point = channel()
    assertEquals(RouteFeeResponse(0, 40), await(router.estimateRouteFee(RouteFeeRequest(bytes(alice), 1000))))
    // The hops run out to alice and back to this node, so the route is circular. It delivers
    // 100000 msat with a final CLTV delta of 40.
    val route = await(router.buildRoute(BuildRouteRequest(100000, 40, Seq(bytes(alice), bytes(node.self))))).getRoute
    // Alice's hop takes a 1000 msat fee. So 100000 + 1000 = 101000 msat enters the first hop, and
    // 100000 msat reaches the last one.
    assertEquals((101000L, 1000L, Seq(101000L, 100000L)), (route.totalAmtMsat, route.totalFeesMsat, route.hops.map(_.amtToForwardMsat)))
    assertEquals(node.channels.head.chanId, route.hops.head.chanId)
    // A hop key with no channel behind it is checked against FAILED_PRECONDITION.
    fails(Code.FAILED_PRECONDITION, router.buildRoute(BuildRouteRequest(1000, 40, Seq(bytes("03" + "bb" * 32)))))
    // 100 sat is the 100000 msat that the route delivers.
    val paid = invoice(100)
    val attempt = await(router.sendToRouteV2(dalnerex.SendToRouteRequest(paid.rHash, Some(route))))
    assertEquals((HTLCAttempt.HTLCStatus.SUCCEEDED, paid.rHash), (attempt.status, ByteString.copyFrom(sha256(attempt.preimage.toByteArray))))
    val again = await(router.sendToRoute(dalnerex.SendToRouteRequest(paid.rHash, Some(route))))
    // Paying the same hash a second time over the same route yields no preimage and an
    // incorrect-or-unknown-payment failure.
    assertEquals((ByteString.EMPTY, Failure.FailureCode.INCORRECT_OR_UNKNOWN_PAYMENT_DETAILS), (again.preimage, again.getFailure.code))
  }

  @Test def missionControl(): Unit = {
    channel()
    await(lightning.sendPaymentSync(SendRequest(bytes(alice), 50, ByteString.copyFrom(sha256("x".getBytes)))))
    await(router.setMissionControlConfig(SetMissionControlConfigRequest(Some(MissionControlConfig(600, 0.5f, 0.25f)))))
    assertEquals(MissionControlConfig(600, 0.5f, 0.25f), await(router.getMissionControlConfig(GetMissionControlConfigRequest())).getConfig)
    def probability(from: String, to: String, msat: Long) = await(router.queryProbability(QueryProbabilityRequest(bytes(from), bytes(to), msat))).probability
    // After the 50 sat payment failed on this pair, 60000 msat is given 0 and 40000 msat is given
    // 0.5.
    assertEquals((0.0, 0.5), (probability(node.self, alice, 60000), probability(node.self, alice, 40000)))
    val bob = "03" + "bb" * 32
    val now = System.currentTimeMillis / 1000
    await(router.xImportMissionControl(XImportMissionControlRequest(Seq(PairHistory(bytes(alice), bytes(bob), Some(PairData(successTime = now, successAmtMsat = 900000))),
      PairHistory(bytes(node.self), bytes(alice), Some(PairData(successTime = now, successAmtMsat = 30000)))))))
    // Alice to bob succeeded at 900000 msat, which gives 1.0 below that amount and 0.5 above it.
    // This node to alice succeeded at 30000 msat, which gives 1.0 at 20000, while 50000 stays at 0
    // from the earlier failure.
    assertEquals((1.0, 0.5, 1.0, 0.0), (probability(alice, bob, 500000), probability(alice, bob, 950000), probability(node.self, alice, 20000),
      probability(node.self, alice, 50000)))
    // Two pairs are expected: alice to bob, and this node to alice.
    assertEquals(2, await(router.queryMissionControl(QueryMissionControlRequest())).pairs.size)
    await(router.resetMissionControl(ResetMissionControlRequest()))
    assertTrue(await(router.queryMissionControl(QueryMissionControlRequest())).pairs.isEmpty)
  }

  @Test def htlcEventsInterceptorAndChannelStatus(): Unit = {
    // The subscription is started before interception, and take(2) completes it after the two
    // events produced by the answers below.
    val events = router.subscribeHtlcEvents(SubscribeHtlcEventsRequest()).take(2).runWith(Sink.seq)
    subscribed(node.htlcEvents)
    val (answers, in) = Source.queue[ForwardHtlcInterceptResponse](8).preMaterialize()
    val offered = router.htlcInterceptor(in).runWith(Sink.queue())
    val htlcs = Seq(await(offered.pull()).get, await(offered.pull()).get)
    // The node offers two HTLCs, of 101000000 and 50500000 msat.
    assertEquals(Seq(101000000L, 50500000L), htlcs.map(_.incomingAmountMsat))
    answers.offer(ForwardHtlcInterceptResponse(htlcs(0).incomingCircuitKey, ResolveHoldForwardAction.RESUME))
    answers.offer(ForwardHtlcInterceptResponse(htlcs(1).incomingCircuitKey, ResolveHoldForwardAction.FAIL))
    // Resuming the first HTLC and failing the second shows up as events with incoming ids 1 and 2,
    // settled true and false.
    assertEquals(Seq((1L, true), (2L, false)), await(events).map(e => (e.incomingHtlcId, e.settled)))
    assertEquals(1000L, await(lightning.forwardingHistory(ForwardingHistoryRequest(startTime = System.currentTimeMillis / 1000 - 60))).forwardingEvents.map(_.fee).sum)
    // The forwarding history above covers only the last 60 seconds, while feeReport's day sum
    // covers 86400 seconds. The expected 1020 therefore includes 20 sat from forwards that are
    // older than a minute.
    assertEquals(1020L, await(lightning.feeReport(FeeReportRequest())).dayFeeSum)

    val point = channel()
    await(router.updateChanStatus(UpdateChanStatusRequest(Some(point), ChanStatusAction.DISABLE)))
    assertEquals(Seq(false), await(lightning.listChannels(ListChannelsRequest())).channels.map(_.active))
    await(router.updateChanStatus(UpdateChanStatusRequest(Some(point), ChanStatusAction.ENABLE)))
    assertEquals(Seq(true), await(lightning.listChannels(ListChannelsRequest(activeOnly = true))).channels.map(_.active))
    // The route disables a channel point that no channel has, and this is checked against
    // NOT_FOUND.
    fails(Code.NOT_FOUND, router.updateChanStatus(UpdateChanStatusRequest(Some(ChannelPoint("00" * 32)), ChanStatusAction.DISABLE)))
  }
}
