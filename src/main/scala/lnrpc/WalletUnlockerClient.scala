package lnrpc

import akka.grpc.AkkaGrpcGenerated
import akka.grpc.scaladsl.{AkkaGrpcClient, SingleResponseRequestBuilder}

/**
 * Client for the WalletUnlocker service: the service's methods, and for each of them the lifted form that
 * returns a request builder, to which headers such as a macaroon can be added before `invoke`.
 */
@AkkaGrpcGenerated
trait WalletUnlockerClient extends WalletUnlocker with AkkaGrpcClient {
  def genSeed(): SingleResponseRequestBuilder[GenSeedRequest, GenSeedResponse]
  def initWallet(): SingleResponseRequestBuilder[InitWalletRequest, InitWalletResponse]
  def unlockWallet(): SingleResponseRequestBuilder[UnlockWalletRequest, UnlockWalletResponse]
  def changePassword(): SingleResponseRequestBuilder[ChangePasswordRequest, ChangePasswordResponse]
}
