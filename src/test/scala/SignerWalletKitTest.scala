/*
 * Tests the signer and wallet-kit clients against a fresh in-memory node per test instance. It
 * covers raw and message signatures, shared keys, MuSig2 sessions, output leases, key and address
 * derivation, imported accounts, publishing, labels, fee estimates, sweeps and PSBTs. Keys are
 * named by the locators loc1 and loc2 in family 1, and many checks compare a signer result with
 * the raw key that wallet.deriveKey returns for the same locator. Balance checks read the
 * Lightning wallet balance before and after a send; at 1 sat per byte the expected fee term is 11
 * + 68 + 31 * 2 = 141 sat.
 */
import branetro._
import com.google.protobuf.ByteString
import io.grpc.Status.Code
import lnrpc.{ChannelPoint, CloseChannelRequest, ConnectPeerRequest, DefaultLightningClient, LightningAddress, OpenChannelRequest,
  SendCoinsRequest, WalletBalanceRequest, GetTransactionsRequest}
import akka.stream.scaladsl.Sink
import org.junit.Assert._
import org.junit.Test
import stubs.Node.{bytes, sha256}
import zenrito._

import Fixture._

class SignerWalletKitTest {
  private val (node, settings) = start()
  private val signer = DefaultSignerClient(settings)
  private val wallet = DefaultWalletKitClient(settings)
  private val lightning = DefaultLightningClient(settings)
  private def utf8(s: String) = ByteString.copyFromUtf8(s)
  private def balance = await(lightning.walletBalance(WalletBalanceRequest())).totalBalance
  private val (loc1, loc2) = (KeyLocator(1, 0), KeyLocator(1, 1))

  @Test def signaturesAndInputScripts(): Unit = {
    // The two descriptors sign the same transaction and script, but differ in key locator and in
    // input index, 0 and 1.
    val descriptors = Seq(SignDescriptor(Some(KeyDescriptor(keyLoc = Some(loc1))), utf8("script"), 0), SignDescriptor(Some(KeyDescriptor(keyLoc = Some(loc2))), utf8("script"), 1))
    val sigs = await(signer.signOutputRaw(SignReq(utf8("tx"), descriptors))).rawSigs
    assertEquals(2, sigs.distinct.size)
    val key = await(wallet.deriveKey(loc2)).rawKeyBytes
    // Naming loc2's key by its raw bytes instead of its locator must give the same signature as
    // descriptors(1).
    assertEquals(Seq(sigs(1)), await(signer.signOutputRaw(SignReq(utf8("tx"), Seq(descriptors(1).withKeyDesc(KeyDescriptor(key)))))).rawSigs)
    // Each input script's witness holds the signature followed by the signing key's raw bytes, in
    // descriptor order.
    assertEquals(Seq(Seq(sigs(0), await(wallet.deriveKey(loc1)).rawKeyBytes), Seq(sigs(1), key)),
      await(signer.computeInputScript(SignReq(utf8("tx"), descriptors))).inputScripts.map(_.witness))
    // A public key that the wallet did not derive is checked against NOT_FOUND.
    fails(Code.NOT_FOUND, signer.signOutputRaw(SignReq(utf8("tx"), Seq(descriptors(0).withKeyDesc(KeyDescriptor(bytes("02" + "00" * 32)))))))
  }

  @Test def messagesAndSharedKeys(): Unit = {
    val signature = await(signer.signMessage(SignMessageReq(utf8("hello"), Some(loc1)))).signature
    val key = await(wallet.deriveKey(loc1)).rawKeyBytes
    assertTrue(await(signer.verifyMessage(VerifyMessageReq(utf8("hello"), signature, key))).valid)
    assertFalse(await(signer.verifyMessage(VerifyMessageReq(utf8("hullo"), signature, key))).valid)
    val ephemeral = bytes("03" + "11" * 32)
    val shared = await(signer.deriveSharedKey(SharedKeyRequest(ephemeral, Some(loc1)))).sharedKey
    // The expected shared key is recomputed as SHA-256 over the ephemeral key followed by loc1's
    // private key from the node.
    assertEquals(ByteString.copyFrom(sha256(ephemeral.toByteArray, node.privateKey(loc1))), shared)
    // Without a locator a different key is used, so the shared secret differs.
    assertNotEquals(shared, await(signer.deriveSharedKey(SharedKeyRequest(ephemeral))).sharedKey)
    fails(Code.INVALID_ARGUMENT, signer.deriveSharedKey(SharedKeyRequest()))
    // Leaving out the ephemeral key is rejected, and so is a key that starts with 04 where the
    // others start with 02 or 03.
    fails(Code.INVALID_ARGUMENT, signer.deriveSharedKey(SharedKeyRequest(bytes("04" + "11" * 32))))
  }

  @Test def muSig2Sessions(): Unit = {
    val (ours, theirs) = (await(wallet.deriveKey(loc1)).rawKeyBytes, bytes("03" + "22" * 32))
    val combined = await(signer.muSig2CombineKeys(MuSig2CombineKeysRequest(Seq(theirs, ours)))).combinedKey
    // Combining the keys gives the same key whichever order they are listed in.
    assertEquals(combined, await(signer.muSig2CombineKeys(MuSig2CombineKeysRequest(Seq(ours, theirs)))).combinedKey)
    val session = await(signer.muSig2CreateSession(MuSig2SessionRequest(Some(loc1), Seq(theirs))))
    // The session's key matches the combined key, but with only our own nonce the nonce set is
    // still incomplete.
    assertEquals((combined, false), (session.combinedKey, session.haveAllNonces))
    // Signing before all nonces are known is checked against FAILED_PRECONDITION.
    fails(Code.FAILED_PRECONDITION, signer.muSig2Sign(MuSig2SignRequest(session.sessionId, utf8("digest"))))
    // A single nonce from the one other signer completes the set.
    assertTrue(await(signer.muSig2RegisterNonces(MuSig2RegisterNoncesRequest(session.sessionId, Seq(utf8("their nonce"))))).haveAllNonces)
    assertFalse(await(signer.muSig2Sign(MuSig2SignRequest(session.sessionId, utf8("digest")))).localPartialSignature.isEmpty)
    // Without the other signer's partial signature, combining stays incomplete; passing it on the
    // next line yields a final signature.
    assertFalse(await(signer.muSig2CombineSig(MuSig2CombineSigRequest(session.sessionId))).haveAllSignatures)
    val all = await(signer.muSig2CombineSig(MuSig2CombineSigRequest(session.sessionId, Seq(utf8("their partial")))))
    assertTrue(all.haveAllSignatures && !all.finalSignature.isEmpty)
    await(signer.muSig2Cleanup(MuSig2CleanupRequest(session.sessionId)))
    // Cleanup removes the session, so a second cleanup is checked against NOT_FOUND.
    fails(Code.NOT_FOUND, signer.muSig2Cleanup(MuSig2CleanupRequest(session.sessionId)))
  }

  @Test def leases(): Unit = {
    val largest = await(wallet.listUnspent(ListUnspentRequest())).utxos.maxBy(_.amountSat).outpoint
    val expiration = await(wallet.leaseOutput(LeaseOutputRequest(utf8("a"), largest))).expiration
    // The lease runs 600 seconds from now, with 1 second allowed for the clock moving between the
    // two reads.
    assertTrue(math.abs(expiration - System.currentTimeMillis / 1000 - 600) <= 1)
    // An output that is already leased cannot be leased under another id.
    fails(Code.FAILED_PRECONDITION, wallet.leaseOutput(LeaseOutputRequest(utf8("b"), largest)))
    assertEquals(Seq(largest), await(wallet.listLeases(ListLeasesRequest())).lockedUtxos.map(_.outpoint))
    assertEquals(2, await(wallet.listUnspent(ListUnspentRequest())).utxos.size)
    await(lightning.sendCoins(SendCoinsRequest("bcrt1qdest", 100000)))
    // After the 100000 send, the leased output is still counted as locked, so the send did not
    // spend it.
    assertEquals(1000000L, await(lightning.walletBalance(WalletBalanceRequest())).lockedBalance)
    // Only the id that took the lease, "a", can release it.
    fails(Code.FAILED_PRECONDITION, wallet.releaseOutput(ReleaseOutputRequest(utf8("b"), largest)))
    await(wallet.releaseOutput(ReleaseOutputRequest(utf8("a"), largest)))
    assertTrue(await(wallet.listUnspent(ListUnspentRequest())).utxos.exists(_.outpoint == largest))
  }

  @Test def keysAddressesAndAccounts(): Unit = {
    // Key indexes are counted per family: family 1 gives 0 and then 1, and family 2 starts again
    // at 0.
    assertEquals(Seq(0, 1, 0), Seq(1, 1, 2).map(f => await(wallet.deriveNextKey(KeyReq(f))).getKeyLoc.keyIndex))
    assertEquals(await(wallet.deriveKey(KeyLocator(1, 1))).rawKeyBytes, await(wallet.deriveKey(KeyLocator(1, 1))).rawKeyBytes)
    // Each call hands out a new address.
    assertNotEquals(await(wallet.nextAddr(AddrRequest())).addr, await(wallet.nextAddr(AddrRequest())).addr)
    val dry = await(wallet.importAccount(ImportAccountRequest("cold", "tpubcold", dryRun = true)))
    // A dry run yields three distinct addresses but creates no account, as the next two checks
    // show.
    assertEquals(3, dry.dryRunExternalAddrs.distinct.size)
    assertEquals(Seq("default"), await(wallet.listAccounts(ListAccountsRequest())).accounts.map(_.name))
    fails(Code.NOT_FOUND, wallet.nextAddr(AddrRequest("cold")))
    await(wallet.importAccount(ImportAccountRequest("cold", "tpubcold")))
    val cold = await(wallet.nextAddr(AddrRequest("cold"))).addr
    // The first real address of the imported account equals the first address from the dry run.
    assertEquals(dry.dryRunExternalAddrs.head, cold)
    await(lightning.sendCoins(SendCoinsRequest(cold, 70000)))
    // The 70000 sat sent to the cold account show up as its balance, and the account is
    // watch-only.
    assertEquals(Seq(("cold", 70000L, true)), await(wallet.listAccounts(ListAccountsRequest("cold"))).accounts.map(a => (a.name, a.balance, a.watchOnly)))
    val imported = await(wallet.importPublicKey(ImportPublicKeyRequest(bytes("02" + "33" * 32)))).address
    val before = balance
    await(lightning.sendCoins(SendCoinsRequest(imported, 5000, satPerByte = 1)))
    // Sending to the imported key's address leaves the 5000 sat counted in the balance, so only
    // the 141 sat fee term is lost.
    assertEquals(before - (11 + 68 + 31 * 2), balance)
  }

  @Test def publishSendEstimateAndLabel(): Unit = {
    fails(Code.INVALID_ARGUMENT, wallet.publishTransaction(Transaction(ByteString.EMPTY)))
    // Raw transactions here are text, with one "in txid:index" line per input and one "out address
    // amount" line per output.
    val txid = await(wallet.publishTransaction(Transaction(utf8("in " + "ab" * 32 + ":0\nout bcrt1qdest 1000"), "foreign"))).txid
    assertEquals(101, node.height)
    val raw = await(wallet.sendOutputs(SendOutputsRequest(Map("bcrt1qdest" -> 2000L), 2))).rawTx
    assertTrue(raw.toStringUtf8.contains("out bcrt1qdest 2000"))
    val utxo = await(wallet.listUnspent(ListUnspentRequest())).utxos.head.getOutpoint
    // A raw transaction spending one of the wallet's own unspent outputs is expected to be
    // refused.
    fails(Code.FAILED_PRECONDITION, wallet.publishTransaction(Transaction(utf8(s"in ${utxo.txidStr}:${utxo.outputIndex}\nout bcrt1qdest 1000"))))
    // Only wallet transactions at height 102 or above are listed, and the head is the one whose
    // label is changed below.
    val spent = await(lightning.getTransactions(GetTransactionsRequest(102))).transactions.head.txHash
    await(wallet.labelTransaction(LabelTransactionRequest(bytes(spent), "rent")))
    // A second label is refused unless overwrite is set.
    fails(Code.FAILED_PRECONDITION, wallet.labelTransaction(LabelTransactionRequest(bytes(spent), "food")))
    await(wallet.labelTransaction(LabelTransactionRequest(bytes(spent), "food", overwrite = true)))
    assertEquals("food", await(lightning.getTransactions(GetTransactionsRequest(102))).transactions.head.label)
    // Labelling the transaction published above is expected to be refused.
    fails(Code.FAILED_PRECONDITION, wallet.labelTransaction(LabelTransactionRequest(bytes(txid), "x")))
    // A 1-block target is expected to give 12500 sat per kw, and a 6-block target 2000.
    assertEquals((12500L, 2000L), (await(wallet.estimateFee(EstimateFeeRequest(1))).satPerKw, await(wallet.estimateFee(EstimateFeeRequest(6))).satPerKw))
  }

  @Test def sweepsOfForceClosedChannels(): Unit = {
    val alice = "03" + "aa" * 32
    await(lightning.connectPeer(ConnectPeerRequest(Some(LightningAddress(alice, "127.0.0.2:9735")))))
    val point = await(lightning.openChannelSync(OpenChannelRequest(bytes(alice), 300000, 100000)))
    await(lightning.closeChannel(CloseChannelRequest(Some(point), force = true)).runWith(Sink.seq))
    val sweep = await(wallet.pendingSweeps(PendingSweepsRequest())).pendingSweeps
    // The one pending sweep holds 200000 sat, which is 300000 minus the 100000 given when opening.
    assertEquals(Seq(200000), sweep.map(_.amountSat))
    // bumpFee on an outpoint that no sweep has is checked against NOT_FOUND.
    fails(Code.NOT_FOUND, wallet.bumpFee(BumpFeeRequest(Some(lnrpc.OutPoint("00" * 32)), 20)))
    await(wallet.bumpFee(BumpFeeRequest(sweep.head.outpoint, 20)))
    assertEquals(Seq(20L), await(wallet.pendingSweeps(PendingSweepsRequest())).pendingSweeps.map(_.satPerVbyte))
    val before = balance
    await(lightning.sendCoins(SendCoinsRequest("bcrt1qdest", 10000, satPerByte = 1)))
    // The send costs 10000 + 141 sat, and the swept 200000 arrive less 20 * (11 + 68 + 31) = 2200
    // sat. The net change is +187659 sat.
    assertEquals(before - 10000 - (11 + 68 + 31 * 2) + 200000 - 20 * (11 + 68 + 31), balance)
    assertEquals(1, await(wallet.listSweeps(ListSweepsRequest())).transactionIds.size)
    // After the send, one sweep transaction is listed and none is pending.
    assertTrue(await(wallet.pendingSweeps(PendingSweepsRequest())).pendingSweeps.isEmpty)
  }

  @Test def psbtFundSignFinalizeAndPublish(): Unit = {
    val funded = await(wallet.fundPsbt(FundPsbtRequest(Map("bcrt1qdest" -> 100000L), satPerVbyte = 1)))
    // Funding locks one input and puts the change at output index 1.
    assertEquals((1, 1), (funded.lockedUtxos.size, funded.changeOutputIndex))
    assertEquals(funded.lockedUtxos, await(wallet.listLeases(ListLeasesRequest())).lockedUtxos)
    // An unsigned PSBT cannot be finalized.
    fails(Code.FAILED_PRECONDITION, wallet.finalizePsbt(FinalizePsbtRequest(funded.fundedPsbt)))
    val signed = await(wallet.signPsbt(SignPsbtRequest(funded.fundedPsbt)))
    // Signing reports input 0 as signed.
    assertEquals(Seq(0), signed.signedInputs)
    val tx = await(wallet.finalizePsbt(FinalizePsbtRequest(signed.signedPsbt))).rawFinalTx
    val before = balance
    await(wallet.publishTransaction(Transaction(tx)))
    // Publishing costs the 100000 sent plus the 141 sat fee term.
    assertEquals(before - 100000 - (11 + 68 + 31 * 2), balance)
    // Publishing the funded transaction clears the leases that fundPsbt took.
    assertTrue(await(wallet.listLeases(ListLeasesRequest())).lockedUtxos.isEmpty)
  }
}
