/*
 * Wraps a gRPC WalletUnlocker service in four unary calls: genSeed, initWallet, unlockWallet and
 * changePassword. Every call goes through the same client state and the same call options. A
 * no-argument method returns a new single-response builder bound to its method descriptor and to
 * the channel the state holds at that moment. The matching one-argument overload invokes that
 * builder and yields a Future of the response. The companion apply returns the instance as the
 * WalletUnlockerClient trait.
 */
package lnrpc

import akka.grpc.internal._
import akka.grpc.scaladsl.SingleResponseRequestBuilder
import io.grpc.CallOptions
import scala.concurrent.ExecutionContext

/**
 * gRPC client for WalletUnlocker
 */
@akka.grpc.AkkaGrpcGenerated
final class DefaultWalletUnlockerClient(settings: akka.grpc.GrpcClientSettings)(implicit sys: akka.actor.ClassicActorSystemProvider)
  extends WalletUnlockerClient {
  implicit private val ex: ExecutionContext = sys.classicSystem.dispatcher

  /**
   * Derived once from the settings and shared by all four builders, so every call starts with
   * identical options.
   */
  private val options: CallOptions = akka.grpc.internal.NettyClientUtils.callOptions(settings)
  /**
   * Owns the connection and the logger named after this class. close and closed delegate here.
   */
  private val clientState: ClientState = new akka.grpc.internal.ClientState(settings, akka.event.Logging(sys.classicSystem, classOf[DefaultWalletUnlockerClient]))

  /**
   * Binds the genSeed descriptor to the given channel. The public methods pass
   * clientState.internalChannel, so the channel is chosen when the builder is made. The three
   * factories below follow the same pattern.
   */
  private def genSeedRequestBuilder(channel: InternalChannel): ScalaUnaryRequestBuilder[GenSeedRequest, GenSeedResponse] =
    new ScalaUnaryRequestBuilder(WalletUnlocker.MethodDescriptors.genSeedDescriptor, channel, options, settings)
  private def initWalletRequestBuilder(channel: InternalChannel): ScalaUnaryRequestBuilder[InitWalletRequest, InitWalletResponse] =
    new ScalaUnaryRequestBuilder(WalletUnlocker.MethodDescriptors.initWalletDescriptor, channel, options, settings)
  private def unlockWalletRequestBuilder(channel: InternalChannel): ScalaUnaryRequestBuilder[UnlockWalletRequest, UnlockWalletResponse] =
    new ScalaUnaryRequestBuilder(WalletUnlocker.MethodDescriptors.unlockWalletDescriptor, channel, options, settings)
  private def changePasswordRequestBuilder(channel: InternalChannel): ScalaUnaryRequestBuilder[ChangePasswordRequest, ChangePasswordResponse] =
    new ScalaUnaryRequestBuilder(WalletUnlocker.MethodDescriptors.changePasswordDescriptor, channel, options, settings)

  /**
   * Builds a new builder each time, so headers or other options added to one returned builder
   * affect only calls made through it.
   */
  override def genSeed(): SingleResponseRequestBuilder[GenSeedRequest, GenSeedResponse] =
    genSeedRequestBuilder(clientState.internalChannel)
  /**
   * Shorthand for genSeed().invoke(in). The Future holds the one response or fails with the call's
   * error. The other three overloads below work the same way.
   */
  def genSeed(in: GenSeedRequest): scala.concurrent.Future[GenSeedResponse] = this.genSeed().invoke(in)
  override def initWallet(): SingleResponseRequestBuilder[InitWalletRequest, InitWalletResponse] =
    initWalletRequestBuilder(clientState.internalChannel)
  def initWallet(in: InitWalletRequest): scala.concurrent.Future[InitWalletResponse] = this.initWallet().invoke(in)
  override def unlockWallet(): SingleResponseRequestBuilder[UnlockWalletRequest, UnlockWalletResponse] =
    unlockWalletRequestBuilder(clientState.internalChannel)
  def unlockWallet(in: UnlockWalletRequest): scala.concurrent.Future[UnlockWalletResponse] = this.unlockWallet().invoke(in)
  override def changePassword(): SingleResponseRequestBuilder[ChangePasswordRequest, ChangePasswordResponse] =
    changePasswordRequestBuilder(clientState.internalChannel)
  def changePassword(in: ChangePasswordRequest): scala.concurrent.Future[ChangePasswordResponse] = this.changePassword().invoke(in)

  /**
   * Closing is handed to the shared client state, and closed is the Future from that state, which
   * completes once it has closed.
   */
  override def close(): scala.concurrent.Future[akka.Done] = clientState.close()
  override def closed: scala.concurrent.Future[akka.Done] = clientState.closed

}

@akka.grpc.AkkaGrpcGenerated
object DefaultWalletUnlockerClient {

  /** Scala API - create a client instance */
  def apply(settings: akka.grpc.GrpcClientSettings)(implicit sys: akka.actor.ClassicActorSystemProvider): WalletUnlockerClient = new DefaultWalletUnlockerClient(settings)
}
