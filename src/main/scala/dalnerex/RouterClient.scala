/*
 * Declares the Router service client as lifted calls: each method returns a request builder, so
 * headers can be added before invoke sends a single Router request. Stream-response builders give
 * a Source of replies and single-response builders give a Future, while close and closed come from
 * AkkaGrpcClient.
 */
package dalnerex

import akka.NotUsed
import akka.grpc.AkkaGrpcGenerated
import akka.grpc.scaladsl.{AkkaGrpcClient, SingleResponseRequestBuilder, StreamResponseRequestBuilder}
import akka.stream.scaladsl.Source

/**
 * Client for the Router service: the service's methods, and for each of them the lifted form that
 * returns a request builder, to which headers such as a macaroon can be added before `invoke`.
 */
@AkkaGrpcGenerated
trait RouterClient extends Router with AkkaGrpcClient {
  /**
   * Takes the same request as sendPayment but streams lnrpc.Payment records instead of
   * PaymentStatus values, and trackPaymentV2 pairs with trackPayment the same way.
   */
  def sendPaymentV2(): StreamResponseRequestBuilder[SendPaymentRequest, lnrpc.Payment]
  def trackPaymentV2(): StreamResponseRequestBuilder[TrackPaymentRequest, lnrpc.Payment]
  def estimateRouteFee(): SingleResponseRequestBuilder[RouteFeeRequest, RouteFeeResponse]
  def sendToRoute(): SingleResponseRequestBuilder[SendToRouteRequest, SendToRouteResponse]
  /**
   * Takes the same request as sendToRoute but answers with a single lnrpc.HTLCAttempt rather than
   * a SendToRouteResponse.
   */
  def sendToRouteV2(): SingleResponseRequestBuilder[SendToRouteRequest, lnrpc.HTLCAttempt]
  def resetMissionControl(): SingleResponseRequestBuilder[ResetMissionControlRequest, ResetMissionControlResponse]
  def queryMissionControl(): SingleResponseRequestBuilder[QueryMissionControlRequest, QueryMissionControlResponse]
  def xImportMissionControl(): SingleResponseRequestBuilder[XImportMissionControlRequest, XImportMissionControlResponse]
  def getMissionControlConfig(): SingleResponseRequestBuilder[GetMissionControlConfigRequest, GetMissionControlConfigResponse]
  def setMissionControlConfig(): SingleResponseRequestBuilder[SetMissionControlConfigRequest, SetMissionControlConfigResponse]
  def queryProbability(): SingleResponseRequestBuilder[QueryProbabilityRequest, QueryProbabilityResponse]
  def buildRoute(): SingleResponseRequestBuilder[BuildRouteRequest, BuildRouteResponse]
  /**
   * Takes one subscription request and answers with an open-ended stream of HtlcEvent values.
   */
  def subscribeHtlcEvents(): StreamResponseRequestBuilder[SubscribeHtlcEventsRequest, HtlcEvent]
  def sendPayment(): StreamResponseRequestBuilder[SendPaymentRequest, PaymentStatus]
  def trackPayment(): StreamResponseRequestBuilder[TrackPaymentRequest, PaymentStatus]
  /**
   * The request type is itself a Source, so invoke takes a stream of ForwardHtlcInterceptResponse
   * messages and returns a stream of ForwardHtlcInterceptRequest messages over one call.
   */
  def htlcInterceptor(): StreamResponseRequestBuilder[Source[ForwardHtlcInterceptResponse, NotUsed], ForwardHtlcInterceptRequest]
  def updateChanStatus(): SingleResponseRequestBuilder[UpdateChanStatusRequest, UpdateChanStatusResponse]
}
