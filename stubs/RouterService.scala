// Stand-in for the Lightning node daemon, which can't be had here: no part of the library.
// Its Router service, on the shared in-memory node.
package stubs

import akka.NotUsed
import akka.actor.ActorSystem
import akka.stream.scaladsl.Source
import dalnerex._
import lnrpc.{ChannelEventUpdate, ForwardingEvent, Hop, Payment, PaymentFailureReason, Route}

import Node._

final class RouterService(node: Node)(implicit system: ActorSystem) extends Router {
  import node.run

  /** The payment's state now, then each change until it is no longer in flight. */
  private def track(hash: String): Source[Payment, NotUsed] =
    node.paymentEvents.subscribe(node.payments.filter(_.paymentHash == hash).takeRight(1))
      .filter(_.paymentHash == hash).takeWhile(_.status.isInFlight, inclusive = true)

  private def status(p: Payment) = PaymentStatus(
    if (p.status.isFailed) PaymentState.fromValue(p.failureReason.value + 1) else if (p.status.isSucceeded) PaymentState.SUCCEEDED else PaymentState.IN_FLIGHT,
    bytes(p.paymentPreimage), p.htlcs)

  def sendPaymentV2(in: SendPaymentRequest): Source[Payment, NotUsed] =
    Source.future(run(node.payRequest(in.dest, in.amt, in.paymentHash, in.paymentRequest))).flatMapConcat { p =>
      Source.single(p.copy(status = Payment.PaymentStatus.IN_FLIGHT, paymentPreimage = "", htlcs = Nil,
        failureReason = PaymentFailureReason.FAILURE_REASON_NONE)).concat(track(p.paymentHash))
    }

  def trackPaymentV2(in: TrackPaymentRequest): Source[Payment, NotUsed] = Source.future(run {
    if (!node.payments.exists(_.paymentHash == hex(in.paymentHash))) notFound("payment isn't initiated")
  }).flatMapConcat(_ => track(hex(in.paymentHash)))

  def sendPayment(in: SendPaymentRequest): Source[PaymentStatus, NotUsed] = sendPaymentV2(in).map(status)

  def trackPayment(in: TrackPaymentRequest): Source[PaymentStatus, NotUsed] = trackPaymentV2(in).map(status)

  def estimateRouteFee(in: RouteFeeRequest) = run {
    val route = node.route(hex(in.dest), in.amtSat).getOrElse(notFound("unable to find a path to destination"))
    RouteFeeResponse(route.totalFeesMsat, route.totalTimeLock - node.height)
  }

  /** Each hop after the first forwards for a fee of 1000 msat and 1 ppm, and 80 blocks of time lock. */
  def buildRoute(in: BuildRouteRequest) = run {
    val hops = in.hopPubkeys.map(hex)
    val first = node.channels.find(c => hops.headOption.contains(c.remotePubkey)).getOrElse(failed("no channel to the first hop"))
    val amounts = hops.indices.drop(1).scanLeft(in.amtMsat)((a, _) => a + 1000 + a / 1000000).reverse
    val expiries = hops.indices.map(i => node.height + in.finalCltvDelta + 80 * (hops.size - 1 - i))
    BuildRouteResponse(Some(Route(expiries.head, amounts.head - in.amtMsat, amounts.head, hops.indices.map(i =>
      Hop(if (i == 0) first.chanId else 0, hops(i), amounts(i), if (i + 1 < hops.size) amounts(i) - amounts(i + 1) else 0, expiries(i))))))
  }

  def sendToRoute(in: SendToRouteRequest) = run {
    val attempt = node.payRoute(in.paymentHash, in.getRoute).htlcs.last
    SendToRouteResponse(attempt.preimage, attempt.failure)
  }

  def sendToRouteV2(in: SendToRouteRequest) = run(node.payRoute(in.paymentHash, in.getRoute).htlcs.last)

  def resetMissionControl(in: ResetMissionControlRequest) = run {
    node.missionControl = Map.empty
    ResetMissionControlResponse()
  }

  def queryMissionControl(in: QueryMissionControlRequest) = run(QueryMissionControlResponse(node.missionControl.toSeq.map {
    case ((from, to), data) => PairHistory(bytes(from), bytes(to), Some(data))
  }))

  /** Merges each imported pair: its failure and its success replace ours where they are newer. */
  def xImportMissionControl(in: XImportMissionControlRequest) = run {
    in.pairs.foreach { p =>
      val pair = (hex(p.nodeFrom), hex(p.nodeTo))
      val (ours, theirs) = (node.missionControl.getOrElse(pair, PairData()), p.getHistory)
      node.missionControl += pair -> PairData(
        math.max(ours.failTime, theirs.failTime), if (theirs.failTime > ours.failTime) theirs.failAmtMsat else ours.failAmtMsat,
        math.max(ours.successTime, theirs.successTime), if (theirs.successTime > ours.successTime) theirs.successAmtMsat else ours.successAmtMsat)
    }
    XImportMissionControlResponse()
  }

  def getMissionControlConfig(in: GetMissionControlConfigRequest) = run(GetMissionControlConfigResponse(Some(node.missionConfig)))

  def setMissionControlConfig(in: SetMissionControlConfigRequest) = run {
    node.missionConfig = in.getConfig
    SetMissionControlConfigResponse()
  }

  def queryProbability(in: QueryProbabilityRequest) = run {
    val history = node.missionControl.get((hex(in.fromNode), hex(in.toNode)))
    QueryProbabilityResponse(history match {
      // Real mission control estimates probability from decaying history. Here a pair with a
      // recorded failure at or below the amount gives 0 and a recorded success at or above it
      // gives 1. Anything else gets the configured hop probability, with no time decay.
      case Some(h) if h.failTime > 0 && in.amtMsat >= h.failAmtMsat => 0.0
      case Some(h) if h.successTime > 0 && in.amtMsat <= h.successAmtMsat => 1.0
      case _ => node.missionConfig.hopProbability.toDouble
    }, history)
  }

  def subscribeHtlcEvents(in: SubscribeHtlcEventsRequest): Source[HtlcEvent, NotUsed] = node.htlcEvents.subscribe()

  /** Offers each waiting HTLC; a resumed one is forwarded and becomes a forwarding event, a failed one is dropped. */
  def htlcInterceptor(in: Source[ForwardHtlcInterceptResponse, NotUsed]): Source[ForwardHtlcInterceptRequest, NotUsed] = {
    in.runForeach(r => node.synchronized {
      node.waitingHtlcs.find(_.incomingCircuitKey == r.incomingCircuitKey).foreach { h =>
        val key = h.getIncomingCircuitKey
        node.waitingHtlcs = node.waitingHtlcs.filterNot(_ == h)
        if (r.action.isResume) node.forwards :+= ForwardingEvent(now, key.chanId, h.outgoingRequestedChanId,
          h.incomingAmountMsat / 1000, h.outgoingAmountMsat / 1000, (h.incomingAmountMsat - h.outgoingAmountMsat) / 1000)
        node.htlcEvents.publish(HtlcEvent(key.chanId, h.outgoingRequestedChanId, key.htlcId, 0, now * 1000000000L,
          HtlcEvent.EventType.FORWARD, r.action.isResume))
      }
    })
    // Only the HTLCs already waiting when the stream opens are sent, and then the stream stays
    // silent. The daemon's interceptor instead streams each HTLC as it gets held.
    Source.single(()).mapConcat(_ => node.synchronized(node.waitingHtlcs)).concat(Source.never)
  }

  def updateChanStatus(in: UpdateChanStatusRequest) = run {
    val c = node.channel(in.getChanPoint)
    val active = !in.action.isDisable
    node.channels = node.channels.map(x => if (x == c) x.withActive(active) else x)
    node.policies += c.chanId -> node.policies(c.chanId).withDisabled(!active)
    node.channelEvents.publish(if (active) ChannelEventUpdate(ChannelEventUpdate.UpdateType.ACTIVE_CHANNEL, activeChannel = in.chanPoint)
      else ChannelEventUpdate(ChannelEventUpdate.UpdateType.INACTIVE_CHANNEL, inactiveChannel = in.chanPoint))
    UpdateChanStatusResponse()
  }
}
