// Stand-in for the Lightning node daemon, which can't be had here: no part of the library.
// Its Signer service, on the shared in-memory node: HMACs with keys derived from the node key.
package stubs

import branetro._
import com.google.protobuf.ByteString

import Node._

final class SignerService(node: Node) extends Signer {
  import node.run

  private def bs(bytes: Array[Byte]) = ByteString.copyFrom(bytes)
  private def privateKey(d: KeyDescriptor) =
    if (d.rawKeyBytes.isEmpty) node.privateKey(d.getKeyLoc) else node.knownKeys.getOrElse(hex(d.rawKeyBytes), notFound("unknown key"))
  private def sign(tx: ByteString, d: SignDescriptor) =
    // Signatures here are HMACs over the transaction, the input index and the witness script, not
    // ECDSA or Schnorr signatures, so only this stub can check them.
    bs(hmac(privateKey(d.getKeyDesc), tx.toByteArray, BigInt(d.inputIndex).toByteArray, d.witnessScript.toByteArray))

  def signOutputRaw(in: SignReq) = run(SignResp(in.signDescs.map(sign(in.rawTxBytes, _))))

  def computeInputScript(in: SignReq) = run(InputScriptResp(in.signDescs.map(d =>
    InputScript(Seq(sign(in.rawTxBytes, d), bs(node.publicKey(privateKey(d.getKeyDesc))))))))

  def signMessage(in: SignMessageReq) = run(SignMessageResp(bs(hmac(node.privateKey(in.getKeyLoc), in.msg.toByteArray))))

  def verifyMessage(in: VerifyMessageReq) = run(VerifyMessageResp(node.knownKeys.get(hex(in.pubkey))
    .exists(k => bs(hmac(k, in.msg.toByteArray)) == in.signature)))

  def deriveSharedKey(in: SharedKeyRequest) = run {
    if (in.ephemeralPubkey.size != 33 || !Set(2, 3).contains(in.ephemeralPubkey.byteAt(0).toInt)) invalid("ephemeral pubkey is missing or malformed")
    // The shared key is a SHA-256 of the ephemeral key bytes and the private key, not of an ECDH
    // point as in the daemon.
    SharedKeyResponse(bs(sha256(in.ephemeralPubkey.toByteArray, in.keyLoc.fold(node.key)(node.privateKey))))
  }

  private final case class Session(keys: Seq[ByteString], key: Array[Byte], nonces: Vector[ByteString], partials: Vector[ByteString])
  private var sessions = Map.empty[ByteString, Session]
  private def combined(keys: Seq[ByteString]) = bs(2.toByte +: sha256(keys.sortBy(hex).map(_.toByteArray): _*))
  private def session(id: ByteString) = sessions.getOrElse(id, notFound(s"session ${hex(id)} not found"))

  def muSig2CombineKeys(in: MuSig2CombineKeysRequest) = run(MuSig2CombineKeysResponse(combined(in.allSignerPubkeys)))

  def muSig2CreateSession(in: MuSig2SessionRequest) = run {
    val key = node.privateKey(in.getKeyLoc)
    val keys = (in.allSignerPubkeys :+ bs(node.publicKey(key))).distinct
    val id = bs(randomBytes(32))
    val s = Session(keys, key, bs(hmac(key, id.toByteArray)) +: in.otherSignerPublicNonces.toVector, Vector.empty)
    sessions += id -> s
    MuSig2SessionResponse(id, combined(keys), s.nonces.head, s.nonces.size >= keys.size)
  }

  def muSig2RegisterNonces(in: MuSig2RegisterNoncesRequest) = run {
    val s = session(in.sessionId)
    sessions += in.sessionId -> s.copy(nonces = s.nonces ++ in.otherSignerPublicNonces)
    MuSig2RegisterNoncesResponse(sessions(in.sessionId).nonces.size >= s.keys.size)
  }

  def muSig2Sign(in: MuSig2SignRequest) = run {
    val s = session(in.sessionId)
    if (s.nonces.size < s.keys.size) failed("not all nonces are registered")
    val partial = bs(hmac(s.key, in.sessionId.toByteArray, in.messageDigest.toByteArray))
    sessions += in.sessionId -> s.copy(partials = Vector(partial))
    MuSig2SignResponse(partial)
  }

  def muSig2CombineSig(in: MuSig2CombineSigRequest) = run {
    val s = session(in.sessionId)
    val partials = s.partials ++ in.otherPartialSignatures
    sessions += in.sessionId -> s.copy(partials = partials)
    val all = partials.size >= s.keys.size
    MuSig2CombineSigResponse(all, if (all) bs(sha256((combined(s.keys) +: partials.sortBy(hex)).map(_.toByteArray): _*)) else ByteString.EMPTY)
  }

  def muSig2Cleanup(in: MuSig2CleanupRequest) = run {
    session(in.sessionId)
    sessions -= in.sessionId
    MuSig2CleanupResponse()
  }
}
