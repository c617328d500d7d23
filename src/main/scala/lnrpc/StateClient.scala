package lnrpc

import akka.grpc.AkkaGrpcGenerated
import akka.grpc.scaladsl.{AkkaGrpcClient, SingleResponseRequestBuilder, StreamResponseRequestBuilder}

/**
 * Client for the State service: the service's methods, and for each of them the lifted form that
 * returns a request builder, to which headers such as a macaroon can be added before `invoke`.
 */
@AkkaGrpcGenerated
trait StateClient extends State with AkkaGrpcClient {
  def subscribeState(): StreamResponseRequestBuilder[SubscribeStateRequest, SubscribeStateResponse]
  def getState(): SingleResponseRequestBuilder[GetStateRequest, GetStateResponse]
}
