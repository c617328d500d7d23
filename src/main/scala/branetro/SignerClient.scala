package branetro

import akka.grpc.AkkaGrpcGenerated
import akka.grpc.scaladsl.{AkkaGrpcClient, SingleResponseRequestBuilder}

/**
 * Client for the Signer service: the service's methods, and for each of them the lifted form that
 * returns a request builder, to which headers such as a macaroon can be added before `invoke`.
 */
@AkkaGrpcGenerated
trait SignerClient extends Signer with AkkaGrpcClient {
  def signOutputRaw(): SingleResponseRequestBuilder[SignReq, SignResp]
  def computeInputScript(): SingleResponseRequestBuilder[SignReq, InputScriptResp]
  def signMessage(): SingleResponseRequestBuilder[SignMessageReq, SignMessageResp]
  def verifyMessage(): SingleResponseRequestBuilder[VerifyMessageReq, VerifyMessageResp]
  def deriveSharedKey(): SingleResponseRequestBuilder[SharedKeyRequest, SharedKeyResponse]
  def muSig2CombineKeys(): SingleResponseRequestBuilder[MuSig2CombineKeysRequest, MuSig2CombineKeysResponse]
  def muSig2CreateSession(): SingleResponseRequestBuilder[MuSig2SessionRequest, MuSig2SessionResponse]
  def muSig2RegisterNonces(): SingleResponseRequestBuilder[MuSig2RegisterNoncesRequest, MuSig2RegisterNoncesResponse]
  def muSig2Sign(): SingleResponseRequestBuilder[MuSig2SignRequest, MuSig2SignResponse]
  def muSig2CombineSig(): SingleResponseRequestBuilder[MuSig2CombineSigRequest, MuSig2CombineSigResponse]
  def muSig2Cleanup(): SingleResponseRequestBuilder[MuSig2CleanupRequest, MuSig2CleanupResponse]
}
