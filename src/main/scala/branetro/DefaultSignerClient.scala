package branetro

import akka.grpc.scaladsl.SingleResponseRequestBuilder
import akka.grpc.internal._

import scala.concurrent.{ExecutionContext, Future}

import akka.event.Logging
import akka.actor.ClassicActorSystemProvider
import akka.Done
import akka.grpc.{AkkaGrpcGenerated, GrpcClientSettings}

@AkkaGrpcGenerated
object DefaultSignerClient {
  /**
   * Factory typed as the SignerClient trait, so callers depend on the interface and not on this
   * class.
   */
  def apply(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider): SignerClient = new DefaultSignerClient(settings)
}
/**
 * akka-grpc generated Signer client.
 */
@AkkaGrpcGenerated
final class DefaultSignerClient(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider) extends SignerClient {
  /**
   * Implicit execution context for this client, taken from the classic actor system's dispatcher.
   */
  implicit private val ex: ExecutionContext = sys.classicSystem.dispatcher
  /**
   * Call options are derived once, at construction, and shared by every request builder below.
   */
  private val options = NettyClientUtils.callOptions(settings)
  /**
   * One connection state shared by all eleven methods. close and closed delegate to it, so closing
   * affects every method of this client at once.
   */
  private val clientState = new ClientState(settings, Logging(sys.classicSystem, classOf[DefaultSignerClient]))(sys)
  
  
  /**
   * Each builder pairs one method descriptor with the given channel and the shared options and
   * settings. A new builder is made for every call, so metadata added to one call does not carry
   * over to the next.
   */
  private def signOutputRawRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Signer.MethodDescriptors.signOutputRawDescriptor, channel, options, settings)
  }

  private def computeInputScriptRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Signer.MethodDescriptors.computeInputScriptDescriptor, channel, options, settings)
  }

  private def signMessageRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Signer.MethodDescriptors.signMessageDescriptor, channel, options, settings)
  }

  private def verifyMessageRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Signer.MethodDescriptors.verifyMessageDescriptor, channel, options, settings)
  }

  private def deriveSharedKeyRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Signer.MethodDescriptors.deriveSharedKeyDescriptor, channel, options, settings)
  }

  /**
   * Same shape as the other builders. Only the descriptor differs, and it fixes the RPC method and
   * its request and response types.
   */
  private def muSig2CombineKeysRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Signer.MethodDescriptors.muSig2CombineKeysDescriptor, channel, options, settings)
  }

  private def muSig2CreateSessionRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Signer.MethodDescriptors.muSig2CreateSessionDescriptor, channel, options, settings)
  }

  private def muSig2RegisterNoncesRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Signer.MethodDescriptors.muSig2RegisterNoncesDescriptor, channel, options, settings)
  }

  private def muSig2SignRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Signer.MethodDescriptors.muSig2SignDescriptor, channel, options, settings)
  }

  private def muSig2CombineSigRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Signer.MethodDescriptors.muSig2CombineSigDescriptor, channel, options, settings)
  }

  private def muSig2CleanupRequestBuilder(channel: InternalChannel) = {
    new ScalaUnaryRequestBuilder(Signer.MethodDescriptors.muSig2CleanupDescriptor, channel, options, settings)
  }


  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[signOutputRaw]] if possible.
   */
  override def signOutputRaw()
      : SingleResponseRequestBuilder[branetro.SignReq, branetro.SignResp] = {
    // The channel is read from clientState on every call rather than kept in a field, so each
    // builder uses whatever channel the state holds at that moment.
    signOutputRawRequestBuilder(clientState.internalChannel)
  }
  
  def signOutputRaw(in: branetro.SignReq): Future[branetro.SignResp] = {
    // Plain form: a fresh lifted builder with no added metadata, invoked once with the request.
    signOutputRaw().invoke(in)
  }

  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[computeInputScript]] if possible.
   */
  override def computeInputScript()
      : SingleResponseRequestBuilder[branetro.SignReq, branetro.InputScriptResp] = {
    computeInputScriptRequestBuilder(clientState.internalChannel)
  }
  
  def computeInputScript(in: branetro.SignReq): Future[branetro.InputScriptResp] = {
    computeInputScript().invoke(in)
  }

  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[signMessage]] if possible.
   */
  override def signMessage()
      : SingleResponseRequestBuilder[branetro.SignMessageReq, branetro.SignMessageResp] = {
    signMessageRequestBuilder(clientState.internalChannel)
  }
  
  def signMessage(in: branetro.SignMessageReq): Future[branetro.SignMessageResp] = {
    signMessage().invoke(in)
  }

  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[verifyMessage]] if possible.
   */
  override def verifyMessage()
      : SingleResponseRequestBuilder[branetro.VerifyMessageReq, branetro.VerifyMessageResp] = {
    verifyMessageRequestBuilder(clientState.internalChannel)
  }
  
  def verifyMessage(in: branetro.VerifyMessageReq): Future[branetro.VerifyMessageResp] = {
    verifyMessage().invoke(in)
  }

  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[deriveSharedKey]] if possible.
   */
  override def deriveSharedKey()
      : SingleResponseRequestBuilder[branetro.SharedKeyRequest, branetro.SharedKeyResponse] = {
    deriveSharedKeyRequestBuilder(clientState.internalChannel)
  }
  
  def deriveSharedKey(in: branetro.SharedKeyRequest): Future[branetro.SharedKeyResponse] = {
    deriveSharedKey().invoke(in)
  }

  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[muSig2CombineKeys]] if possible.
   */
  override def muSig2CombineKeys()
      : SingleResponseRequestBuilder[branetro.MuSig2CombineKeysRequest, branetro.MuSig2CombineKeysResponse] = {
    muSig2CombineKeysRequestBuilder(clientState.internalChannel)
  }
  
  def muSig2CombineKeys(in: branetro.MuSig2CombineKeysRequest): Future[branetro.MuSig2CombineKeysResponse] = {
    muSig2CombineKeys().invoke(in)
  }

  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[muSig2CreateSession]] if possible.
   */
  override def muSig2CreateSession()
      : SingleResponseRequestBuilder[branetro.MuSig2SessionRequest, branetro.MuSig2SessionResponse] = {
    muSig2CreateSessionRequestBuilder(clientState.internalChannel)
  }
  
  def muSig2CreateSession(in: branetro.MuSig2SessionRequest): Future[branetro.MuSig2SessionResponse] = {
    muSig2CreateSession().invoke(in)
  }

  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[muSig2RegisterNonces]] if possible.
   */
  override def muSig2RegisterNonces()
      : SingleResponseRequestBuilder[branetro.MuSig2RegisterNoncesRequest, branetro.MuSig2RegisterNoncesResponse] = {
    muSig2RegisterNoncesRequestBuilder(clientState.internalChannel)
  }
  
  def muSig2RegisterNonces(in: branetro.MuSig2RegisterNoncesRequest): Future[branetro.MuSig2RegisterNoncesResponse] = {
    muSig2RegisterNonces().invoke(in)
  }

  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[muSig2Sign]] if possible.
   */
  override def muSig2Sign()
      : SingleResponseRequestBuilder[branetro.MuSig2SignRequest, branetro.MuSig2SignResponse] = {
    muSig2SignRequestBuilder(clientState.internalChannel)
  }
  
  def muSig2Sign(in: branetro.MuSig2SignRequest): Future[branetro.MuSig2SignResponse] = {
    muSig2Sign().invoke(in)
  }

  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[muSig2CombineSig]] if possible.
   */
  override def muSig2CombineSig()
      : SingleResponseRequestBuilder[branetro.MuSig2CombineSigRequest, branetro.MuSig2CombineSigResponse] = {
    muSig2CombineSigRequestBuilder(clientState.internalChannel)
  }
  
  def muSig2CombineSig(in: branetro.MuSig2CombineSigRequest): Future[branetro.MuSig2CombineSigResponse] = {
    muSig2CombineSig().invoke(in)
  }

  /**
   * Lower level "lifted" version of the method, giving access to request metadata etc.
   * prefer [[muSig2Cleanup]] if possible.
   */
  override def muSig2Cleanup()
      : SingleResponseRequestBuilder[branetro.MuSig2CleanupRequest, branetro.MuSig2CleanupResponse] = {
    muSig2CleanupRequestBuilder(clientState.internalChannel)
  }
  
  def muSig2Cleanup(in: branetro.MuSig2CleanupRequest): Future[branetro.MuSig2CleanupResponse] = {
    muSig2Cleanup().invoke(in)
  }

  /**
   * Closes the state shared by every method of this client. The returned Future comes straight
   * from clientState.
   */
  override def close(): Future[Done] = {
    clientState.close()
  }

  /**
   * Only exposes the shared state's completion. Reading it does not start a close.
   */
  override def closed: Future[Done] = {
    clientState.closed
  }
}
