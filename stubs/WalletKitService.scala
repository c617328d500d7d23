// Stand-in for the Lightning node daemon, which can't be had here: no part of the library.
// Its WalletKit service, on the shared in-memory node.
package stubs

import com.google.protobuf.ByteString
import lnrpc.{AddressType, OutPoint}
import zenrito._

import Node._

final class WalletKitService(node: Node) extends WalletKit {
  import node.run

  /** Transactions and PSBTs in a plain encoding: a line per input, output and input signature. */
  private def encode(inputs: Seq[String], outputs: Seq[Output], signatures: Map[String, String] = Map.empty) =
    ByteString.copyFromUtf8((inputs.map("in " + _) ++ outputs.map(o => s"out ${o.address} ${o.amount}") ++
      signatures.map { case (i, s) => s"sig $i $s" }).mkString("\n"))
  private def decode(tx: ByteString) = {
    val lines = tx.toStringUtf8.split("\n").toSeq.map(_.split(" "))
    (lines.collect { case Array("in", i) => i }, lines.collect { case Array("out", a, v) => Output(a, v.toLong) },
      lines.collect { case Array("sig", i, s) => i -> s }.toMap)
  }
  private def signature(input: String, outputs: Seq[Output]) =
    hex(hmac(node.key, (input +: outputs.map(o => s"${o.address} ${o.amount}")).mkString("|").getBytes))
  private def outpoint(o: OutPoint) = s"${o.txidStr}:${o.outputIndex}"
  private def lease(op: String) = UtxoLease(bytes(node.leases(op)._1), Some(outPoint(op)),
    node.leases(op)._2, node.utxos.find(_.outpoint == op).fold(0L)(_.amount))

  def listUnspent(in: ListUnspentRequest) = run(ListUnspentResponse(node.unspent(in.minConfs, in.maxConfs)))

  def leaseOutput(in: LeaseOutputRequest) = run {
    val op = outpoint(in.getOutpoint)
    if (!node.utxos.exists(_.outpoint == op)) notFound(s"unknown output $op")
    if (node.leases.get(op).exists(_._1 != hex(in.id))) failed(s"output $op is leased under another id")
    node.leases += op -> (hex(in.id), now + (if (in.expirationSeconds > 0) in.expirationSeconds else 600))
    LeaseOutputResponse(node.leases(op)._2)
  }

  def releaseOutput(in: ReleaseOutputRequest) = run {
    val op = outpoint(in.getOutpoint)
    if (!node.leases.get(op).exists(_._1 == hex(in.id))) failed(s"output $op is not leased under this id")
    node.leases -= op
    ReleaseOutputResponse()
  }

  def listLeases(in: ListLeasesRequest) = run(ListLeasesResponse(node.leases.keys.toSeq.sorted.map(lease)))

  def deriveNextKey(in: KeyReq) = run {
    val index = node.keyIndexes.getOrElse(in.keyFamily, 0)
    node.keyIndexes += in.keyFamily -> (index + 1)
    node.keyDescriptor(branetro.KeyLocator(in.keyFamily, index))
  }

  def deriveKey(in: branetro.KeyLocator) = run(node.keyDescriptor(in))

  /** Accounts imported by their extended public key, watch-only, with the addresses given out from them. */
  private var accounts = Vector.empty[Account]
  private var accountAddresses = Map.empty[String, String]
  /**
   * Addresses of an imported account come from hashing its extended public key with the index, not
   * from BIP32 child derivation.
   */
  private def derive(a: Account, index: Int) = address(a.addressType, sha256(a.extendedPublicKey.getBytes, BigInt(index).toByteArray))

  def nextAddr(in: AddrRequest) = run {
    if (in.account.isEmpty || in.account == "default") AddrResponse(node.newAddress(in.`type`)) else {
      val a = accounts.find(_.name == in.account).getOrElse(notFound(s"account ${in.account} not found"))
      val addr = derive(a, accountAddresses.count(_._2 == a.name))
      accountAddresses += addr -> a.name
      node.walletAddresses :+= addr
      AddrResponse(addr)
    }
  }

  def listAccounts(in: ListAccountsRequest) = run(ListAccountsResponse((Account("default") +: accounts).filter(a => in.name.isEmpty || a.name == in.name)
    .map(a => a.withBalance(node.utxos.filter(u => accountAddresses.getOrElse(u.address, "default") == a.name).map(_.amount).sum))))

  def importAccount(in: ImportAccountRequest) = run {
    val account = Account(in.name, in.addressType, in.extendedPublicKey, watchOnly = true)
    if (!in.dryRun) accounts :+= account
    ImportAccountResponse(Some(account), if (in.dryRun) (0 until 3).map(derive(account, _)) else Nil)
  }

  def importPublicKey(in: ImportPublicKeyRequest) = run {
    // The address is a hash of the key bytes, not one built from the key by the address type's
    // script rules.
    val addr = address(in.addressType, sha256(in.publicKey.toByteArray))
    node.walletAddresses :+= addr
    ImportPublicKeyResponse(addr)
  }

  def publishTransaction(in: Transaction) = run {
    val (inputs, outputs, signatures) = decode(in.txHex)
    if (inputs.isEmpty || outputs.isEmpty) invalid("the transaction has no inputs or no outputs")
    val owned = node.utxos.filter(u => inputs.contains(u.outpoint))
    if (owned.exists(u => !signatures.get(u.outpoint).contains(signature(u.outpoint, outputs)))) failed("an input of the wallet is not signed")
    PublishResponse(node.publish(inputs, outputs, math.max(0L, owned.map(_.amount).sum - outputs.map(_.amount).sum), in.label).txid)
  }

  def sendOutputs(in: SendOutputsRequest) = run {
    val tx = node.send(in.outputs.map { case (a, v) => Output(a, v) }.toSeq, node.feeRate(0, in.satPerVbyte), in.label)
    SendOutputsResponse(encode(tx.inputs, tx.outputs, tx.inputs.map(i => i -> signature(i, tx.outputs)).toMap))
  }

  def estimateFee(in: EstimateFeeRequest) = run(EstimateFeeResponse(node.feeRate(in.confTarget, 0) * 250))

  def pendingSweeps(in: PendingSweepsRequest) = run(PendingSweepsResponse(node.sweeps.map(s =>
    PendingSweep(Some(outPoint(s.outpoint)), s.amount.toInt, s.satPerVbyte))))

  def bumpFee(in: BumpFeeRequest) = run {
    node.sweeps.find(_.outpoint == outpoint(in.getOutpoint)).getOrElse(notFound(s"${outpoint(in.getOutpoint)} is not a pending sweep"))
      .satPerVbyte = in.satPerVbyte
    BumpFeeResponse()
  }

  def listSweeps(in: ListSweepsRequest) = run(ListSweepsResponse(node.txs.filter(_.label == "sweep").map(_.txid)))

  def labelTransaction(in: LabelTransactionRequest) = run {
    val tx = node.txs.find(_.txid == hex(in.txid)).getOrElse(notFound(s"transaction ${hex(in.txid)} not found"))
    if (tx.label.nonEmpty && !in.overwrite) failed("transaction already labelled")
    node.txs = node.txs.map(t => if (t == tx) t.copy(label = in.label) else t)
    LabelTransactionResponse()
  }

  /** Selects and leases UTXOs for the outputs, with change back to the wallet. */
  def fundPsbt(in: FundPsbtRequest) = run {
    val outputs = in.outputs.map { case (a, v) => Output(a, v) }.toSeq
    val (inputs, fee) = node.select(outputs.map(_.amount).sum, outputs.size, node.feeRate(in.targetConf, in.satPerVbyte))
    val change = Output(node.newAddress(), inputs.map(_.amount).sum - outputs.map(_.amount).sum - fee)
    val id = hex(sha256(inputs.map(_.outpoint).mkString.getBytes))
    inputs.foreach(u => node.leases += u.outpoint -> (id, now + 600))
    FundPsbtResponse(encode(inputs.map(_.outpoint), outputs ++ Some(change).filter(_.amount > 0)),
      if (change.amount > 0) outputs.size else -1, inputs.map(u => lease(u.outpoint)))
  }

  def signPsbt(in: SignPsbtRequest) = run {
    val (inputs, outputs, signatures) = decode(in.fundedPsbt)
    val signed = inputs.indices.filter(i => node.utxos.exists(_.outpoint == inputs(i)))
    // Wallet inputs are signed with an HMAC over the outpoint and the outputs under the node key,
    // not with real signatures. Only this stub's publishTransaction accepts them.
    SignPsbtResponse(encode(inputs, outputs, signatures ++ signed.map(i => inputs(i) -> signature(inputs(i), outputs))), signed.map(_.toInt))
  }

  def finalizePsbt(in: FinalizePsbtRequest) = run {
    val (inputs, outputs, signatures) = decode(in.fundedPsbt)
    inputs.find(i => !signatures.contains(i)).foreach(i => failed(s"input $i is not signed"))
    FinalizePsbtResponse(in.fundedPsbt, encode(inputs, outputs, signatures))
  }
}
