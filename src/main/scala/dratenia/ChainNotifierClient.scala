package dratenia

import akka.grpc.AkkaGrpcGenerated
import akka.grpc.scaladsl.{AkkaGrpcClient, StreamResponseRequestBuilder}

/**
 * Client for the ChainNotifier service: the service's methods, and for each of them the lifted form that
 * returns a request builder, to which headers such as a macaroon can be added before `invoke`.
 */
@AkkaGrpcGenerated
trait ChainNotifierClient extends ChainNotifier with AkkaGrpcClient {
  def registerConfirmationsNtfn(): StreamResponseRequestBuilder[ConfRequest, ConfEvent]
  def registerSpendNtfn(): StreamResponseRequestBuilder[SpendRequest, SpendEvent]
  def registerBlockEpochNtfn(): StreamResponseRequestBuilder[BlockEpoch, BlockEpoch]
}
