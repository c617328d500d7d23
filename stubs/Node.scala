// Stand-in for the Lightning node daemon, which can't be had here: no part of the library.
// The in-memory node that every stand-in service shares.
package stubs

import java.security.{MessageDigest, SecureRandom}
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import scala.collection.immutable.VectorMap
import scala.collection.mutable
import scala.concurrent.Future
import scala.util.Try

import akka.NotUsed
import akka.grpc.GrpcServiceException
import akka.stream.{BoundedSourceQueue, QueueOfferResult}
import akka.stream.scaladsl.Source
import com.google.protobuf.ByteString
import io.grpc.Status
import lnrpc._

/** What the node starts with. */
final case class NodeSettings(
    alias: String = "stand-in",
    identityPubkey: String = "02" + "5e" * 32,
    version: String = "0.18.3-beta",
    coins: Seq[Long] = Seq(1000000L, 500000L, 250000L),
    height: Int = 100,
    walletPassword: Option[String] = None,
    forwards: Seq[ForwardingEvent] = {
      val now = System.currentTimeMillis / 1000
      Seq(3600L -> 20L, 3 * 86400L -> 35L, 20 * 86400L -> 50L).map { case (age, fee) =>
        ForwardingEvent(now - age, 1L << 40, 2L << 40, 100000 + fee, 100000, fee)
      }
    },
    htlcs: Seq[dalnerex.ForwardHtlcInterceptRequest] = Seq(1 -> 100000000L, 2 -> 50000000L).map { case (id, out) =>
      dalnerex.ForwardHtlcInterceptRequest(Some(dalnerex.CircuitKey(1L << 40, id)), out + out / 100, 600,
        ByteString.copyFrom(Node.sha256(s"htlc $id".getBytes)), 2L << 40, out, 520)
    })

object Node {
  val random = new SecureRandom

  def sha256(bytes: Array[Byte]*): Array[Byte] = {
    val digest = MessageDigest.getInstance("SHA-256")
    bytes.foreach(digest.update)
    digest.digest()
  }

  def hmac(key: Array[Byte], bytes: Array[Byte]*): Array[Byte] = {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(new SecretKeySpec(key, "HmacSHA256"))
    bytes.foreach(mac.update)
    mac.doFinal()
  }

  def randomBytes(n: Int): Array[Byte] = { val b = new Array[Byte](n); random.nextBytes(b); b }
  def hex(bytes: Array[Byte]): String = bytes.map(b => f"${b & 0xff}%02x").mkString
  def hex(bytes: ByteString): String = hex(bytes.toByteArray)
  def unhex(s: String): Array[Byte] = s.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray
  def bytes(s: String): ByteString = ByteString.copyFrom(unhex(s))
  def now: Long = System.currentTimeMillis / 1000

  def invalid(message: String): Nothing = throw new GrpcServiceException(Status.INVALID_ARGUMENT.withDescription(message))
  def notFound(message: String): Nothing = throw new GrpcServiceException(Status.NOT_FOUND.withDescription(message))
  def failed(message: String): Nothing = throw new GrpcServiceException(Status.FAILED_PRECONDITION.withDescription(message))

  /** Every permission that a macaroon can hold: entity and action. */
  val permissions: Seq[(String, String)] =
    for (e <- Seq("onchain", "offchain", "address", "message", "peers", "info", "invoices", "signer", "macaroon");
         a <- Seq("read", "write")) yield (e, a)

  /**
   * Addresses here are a prefix plus 38 hex characters with no checksum. Real regtest addresses
   * are bech32, bech32m or base58check encoded, so addresses made here will not parse as real
   * ones.
   */
  def address(kind: AddressType, bytes: Array[Byte]): String = (kind match {
    case AddressType.NESTED_PUBKEY_HASH => "2"
    case AddressType.TAPROOT_PUBKEY => "bcrt1p"
    case _ => "bcrt1q"
  }) + hex(bytes).take(38)

  def point(p: ChannelPoint): String = s"${p.fundingTxidStr}:${p.outputIndex}"
  def channelPoint(point: String): ChannelPoint = ChannelPoint(point.takeWhile(_ != ':'), point.dropWhile(_ != ':').tail.toInt)
  def outPoint(point: String): OutPoint = { val p = channelPoint(point); OutPoint(p.fundingTxidStr, p.outputIndex) }

  /** Payment requests: the node, hash, amount, time, expiry and memo, hex-encoded behind a prefix. */
  def payReq(p: PayReq): String =
    "lnsb1" + hex(Seq(p.destination, p.paymentHash, p.numSatoshis, p.timestamp, p.expiry, p.description).mkString("\n").getBytes("UTF-8"))
  /**
   * Payment requests here are "lnsb1" plus the hex of newline-joined fields, with no signature or
   * checksum. lnd's BOLT 11 requests are bech32-encoded and signed, and such a real request fails
   * here with INVALID_ARGUMENT.
   */
  def decodePayReq(s: String): PayReq =
    Try(new String(unhex(s.stripPrefix("lnsb1")), "UTF-8").split("\n", 6)).toOption.filter(f => s.startsWith("lnsb1") && f.length == 6) match {
      case Some(Array(d, h, v, t, e, m)) => PayReq(d, h, v.toLong, t.toLong, e.toLong, m)
      case _ => invalid("invalid payment request")
    }

  final case class Output(address: String, amount: Long)
  final case class Tx(txid: String, inputs: Seq[String], outputs: Seq[Output], fee: Long, label: String,
      height: Int = 0, walletAmount: Long = 0)
  final case class Utxo(outpoint: String, address: String, amount: Long, height: Int)
  final case class Block(height: Int, hash: String, time: Long)
  final case class Sweep(outpoint: String, amount: Long, var satPerVbyte: Long)

  /** Betweenness centrality over an undirected graph (Brandes). */
  def betweenness(nodes: Seq[String], edges: Seq[(String, String)]): Map[String, Double] = {
    val adjacent = nodes.map(n => n -> edges.collect { case (a, b) if a == n => b; case (a, b) if b == n => a }.distinct).toMap
    val centrality = mutable.Map(nodes.map(_ -> 0.0): _*)
    for (s <- nodes) {
      val order = mutable.ArrayBuffer(s)
      val paths = mutable.Map(s -> 1.0).withDefaultValue(0.0)
      val distance = mutable.Map(s -> 0)
      val before = mutable.Map.empty[String, List[String]].withDefaultValue(Nil)
      var i = 0
      while (i < order.size) {
        val v = order(i); i += 1
        for (w <- adjacent(v)) {
          if (!distance.contains(w)) { distance(w) = distance(v) + 1; order += w }
          if (distance(w) == distance(v) + 1) { paths(w) += paths(v); before(w) ::= v }
        }
      }
      val delta = mutable.Map.empty[String, Double].withDefaultValue(0.0)
      for (w <- order.reverse) {
        before(w).foreach(v => delta(v) += paths(v) / paths(w) * (1 + delta(w)))
        if (w != s) centrality(w) += delta(w)
      }
    }
    centrality.map { case (n, c) => n -> c / 2 }.toMap
  }
}

final class Node(val settings: NodeSettings) {
  import Node._

  /** The node's own key: everything the node signs or seals is an HMAC with it. */
  val key: Array[Byte] = sha256(settings.identityPubkey.getBytes, randomBytes(32))
  def self: String = settings.identityPubkey

  var alias: String = settings.alias
  var color: String = "#3399ff"
  var addresses: Vector[String] = Vector.empty
  var debugLevels: VectorMap[String, String] = VectorMap("global" -> "info")
  var stop: () => Unit = () => ()
  var stopped = false

  var walletPassword: Option[String] = settings.walletPassword
  var recoveryWindow: Int = 0
  var walletState: WalletState = if (walletPassword.isDefined) WalletState.LOCKED else WalletState.NON_EXISTING
  val walletStates = new Topic[WalletState]

  /** Macaroon root keys by id. */
  var rootKeys: Map[Long, Array[Byte]] = Map(0L -> randomBytes(32))

  var blocks: Vector[Block] = (0 to settings.height).foldLeft(Vector.empty[Block]) { (chain, h) =>
    chain :+ Block(h, hex(sha256(chain.lastOption.fold(Array.emptyByteArray)(b => unhex(b.hash)), BigInt(h).toByteArray)), now)
  }
  def height: Int = blocks.size - 1
  val newBlocks = new Topic[Block]
  var txs: Vector[Tx] = Vector.empty
  val walletTxs = new Topic[Tx]
  var walletAddresses: Vector[String] = Vector.empty
  var utxos: Vector[Utxo] = Vector.empty
  var leases: Map[String, (String, Long)] = Map.empty
  var sweeps: Vector[Sweep] = Vector.empty

  var peers: Vector[Peer] = Vector.empty
  val peerEvents = new Topic[PeerEvent]
  var channels: Vector[Channel] = Vector.empty
  var pendingChannels: Vector[Channel] = Vector.empty
  var closedChannels: Vector[ChannelCloseSummary] = Vector.empty
  var policies: Map[Long, RoutingPolicy] = Map.empty
  var pendingChanIds: Set[String] = Set.empty
  var proposals: Map[String, ChannelAcceptRequest] = Map.empty
  val channelEvents = new Topic[ChannelEventUpdate]
  val graphEvents = new Topic[GraphTopologyUpdate]
  val backups = new Topic[ChanBackupSnapshot]
  val acceptRequests = new Topic[ChannelAcceptRequest]
  val customMessages = new Topic[CustomMessage]

  var invoices: Vector[Invoice] = Vector.empty
  val invoiceEvents = new Topic[Invoice]
  var payments: Vector[Payment] = Vector.empty
  var lastPaymentIndex, lastAttemptId = 0L
  val paymentEvents = new Topic[Payment]
  var forwards: Vector[ForwardingEvent] = settings.forwards.toVector
  var waitingHtlcs: Vector[dalnerex.ForwardHtlcInterceptRequest] = settings.htlcs.toVector
  val htlcEvents = new Topic[dalnerex.HtlcEvent]
  var missionControl: Map[(String, String), dalnerex.PairData] = Map.empty
  var missionConfig = dalnerex.MissionControlConfig(3600, 0.6f, 0.5f)

  include(Tx(txid(), Nil, settings.coins.map(Output(newAddress(), _)), 0, ""))

  /** Runs `f` under the node's lock; a failure in it becomes the call's gRPC error. */
  def run[T](f: => T): Future[T] = Future.fromTry(Try(synchronized {
    if (stopped) throw new GrpcServiceException(Status.UNAVAILABLE.withDescription("the node has stopped"))
    f
  }))

  def moveWallet(states: WalletState*): Unit = states.foreach { s =>
    walletState = s
    walletStates.publish(s)
  }

  /** A macaroon: root key id and permissions in plain text, sealed with an HMAC of the node key and root key. */
  def bake(rootKeyId: Long, perms: Seq[(String, String)]): ByteString = {
    // A macaroon here is plain "id;entity:action;…" text followed by a 32-byte HMAC. It has none
    // of the caveats, location or binary serialization of lnd's macaroons.
    val body = (rootKeyId.toString +: perms.map { case (e, a) => s"$e:$a" }).mkString(";").getBytes
    ByteString.copyFrom(body ++ hmac(key, rootKeys(rootKeyId), body))
  }

  /** The root key id and permissions of a macaroon whose seal holds under a live root key. */
  def unseal(macaroon: Array[Byte]): Option[(Long, Seq[(String, String)])] = {
    val (body, seal) = macaroon.splitAt(macaroon.length - 32)
    val fields = new String(body).split(";").toSeq
    for {
      id <- fields.headOption.flatMap(_.toLongOption)
      root <- rootKeys.get(id) if MessageDigest.isEqual(seal, hmac(key, root, body))
    } yield (id, fields.tail.map(_.split(":", 2)).collect { case Array(e, a) => (e, a) })
  }

  def txid(): String = hex(sha256(randomBytes(32)))

  def newAddress(kind: AddressType = AddressType.WITNESS_PUBKEY_HASH): String = {
    val a = address(kind, hmac(key, BigInt(walletAddresses.size).toByteArray))
    walletAddresses :+= a
    a
  }

  var keyIndexes: Map[Int, Int] = Map.empty
  var knownKeys: Map[String, Array[Byte]] = Map.empty

  /** The key at a locator, derived from the node key; the node remembers it by its public key. */
  def privateKey(loc: branetro.KeyLocator): Array[Byte] = {
    val k = hmac(key, s"${loc.keyFamily}/${loc.keyIndex}".getBytes)
    knownKeys += hex(publicKey(k)) -> k
    k
  }
  /**
   * This is not a secp256k1 point. It is the byte 2 put in front of a SHA-256 of the private key,
   * so it has a compressed key's 33 bytes but is not derived by curve multiplication as in lnd.
   */
  def publicKey(privateKey: Array[Byte]): Array[Byte] = 2.toByte +: sha256(privateKey)
  def keyDescriptor(loc: branetro.KeyLocator): branetro.KeyDescriptor =
    branetro.KeyDescriptor(ByteString.copyFrom(publicKey(privateKey(loc))), Some(loc))

  /** Adds `t` to the chain tip, taking the wallet's spent outputs out and its new ones in. */
  private def include(t: Tx): Tx = {
    val spent = utxos.filter(u => t.inputs.contains(u.outpoint))
    val received = t.outputs.zipWithIndex.collect {
      case (o, i) if walletAddresses.contains(o.address) => Utxo(s"${t.txid}:$i", o.address, o.amount, height)
    }
    val tx = t.copy(height = height, walletAmount = received.map(_.amount).sum - spent.map(_.amount).sum)
    utxos = utxos.diff(spent) ++ received
    leases --= spent.map(_.outpoint)
    txs :+= tx
    if (spent.nonEmpty || received.nonEmpty) walletTxs.publish(tx)
    tx
  }

  /** Publishing a transaction mines a block with it, and with a sweep of each pending sweep. */
  def publish(inputs: Seq[String], outputs: Seq[Output], fee: Long, label: String = ""): Tx = {
    // Each publish mines a block at once and confirms the transaction and every pending sweep in
    // it. lnd only broadcasts a transaction and waits for its chain backend to confirm it.
    val block = Block(height + 1, hex(sha256(unhex(blocks.last.hash), inputs.mkString.getBytes)), now)
    blocks :+= block
    sweeps.foreach(s => include(Tx(txid(), Seq(s.outpoint), Seq(Output(newAddress(), s.amount - s.satPerVbyte * vsize(1, 1))), s.satPerVbyte * vsize(1, 1), "sweep")))
    sweeps = Vector.empty
    val tx = include(Tx(txid(), inputs, outputs, fee, label))
    newBlocks.publish(block)
    tx
  }

  def feeRate(targetConf: Int, satPerVbyte: Long): Long =
    // When no rate is given, the result is 50 divided by the target (6 when none is given), at
    // least 1; for example, a target of 3 gives 16 sat/vB. lnd instead takes the rate from its fee
    // estimator.
    if (satPerVbyte > 0) satPerVbyte else math.max(1L, 50L / (if (targetConf > 0) targetConf else 6))
  def vsize(inputs: Int, outputs: Int): Long = 11 + 68L * inputs + 31L * outputs
  def spendable: Vector[Utxo] = utxos.filterNot(u => leases.contains(u.outpoint))
  def unspent(minConfs: Int, maxConfs: Int): Vector[lnrpc.Utxo] = spendable.map { u =>
    lnrpc.Utxo(u.address, u.amount, Some(outPoint(u.outpoint)), height - u.height + 1L)
  }.filter(u => u.confirmations >= minConfs && (maxConfs <= 0 || u.confirmations <= maxConfs))

  /** Coin selection, largest first: the UTXOs that pay `amount` and the fee, and the fee. */
  def select(amount: Long, outputs: Int, rate: Long): (Vector[Utxo], Long) =
    spendable.sortBy(-_.amount).scanLeft(Vector.empty[Utxo])(_ :+ _).drop(1)
      .find(c => c.map(_.amount).sum >= amount + rate * vsize(c.size, outputs + 1))
      .map(c => (c, rate * vsize(c.size, outputs + 1)))
      .getOrElse(failed(s"insufficient funds available to construct transaction: $amount sat"))

  /** Pays `outputs` from the wallet, with change back to it. */
  def send(outputs: Seq[Output], rate: Long, label: String = ""): Tx = {
    if (outputs.exists(o => o.address.isEmpty || o.amount <= 0)) invalid("an output needs an address and a positive amount")
    val (inputs, fee) = select(outputs.map(_.amount).sum, outputs.size, rate)
    val change = inputs.map(_.amount).sum - outputs.map(_.amount).sum - fee
    publish(inputs.map(_.outpoint), outputs ++ Some(Output(newAddress(), change)).filter(_.amount > 0), fee, label)
  }

  def peer(pubkey: String): Peer = peers.find(_.pubKey == pubkey).getOrElse(notFound(s"peer $pubkey is not connected"))
  def channel(p: ChannelPoint): Channel = channels.find(_.channelPoint == point(p)).getOrElse(notFound(s"channel ${point(p)} not found"))

  /** Opens channels in one funding transaction: outbound from the wallet, or inbound funded by the peer. */
  def open(requests: Seq[BatchOpenChannel], rate: Long, inbound: Boolean = false): Seq[Channel] = {
    requests.foreach(r => peer(hex(r.nodePubkey)))
    val outputs = requests.map(r => Output("channel:" + hex(r.nodePubkey), r.localFundingAmount))
    val tx = if (inbound) publish(Nil, outputs, 0) else send(outputs, rate)
    requests.zipWithIndex.map { case (r, i) =>
      // The short channel id uses the tip height, a transaction index fixed at 1 and the request's
      // position as the output index. For example, the second request at height 101 gives (101 <<
      // 40) | (1 << 16) | 1; a real channel would carry the funding transaction's actual index in
      // its block.
      val c = Channel(true, hex(r.nodePubkey), s"${tx.txid}:$i", (height.toLong << 40) | (1 << 16) | i, r.localFundingAmount,
        if (inbound) r.pushSat else r.localFundingAmount - r.pushSat, if (inbound) r.localFundingAmount - r.pushSat else r.pushSat,
        r.`private`, !inbound)
      addChannel(c)
      c
    }
  }

  def addChannel(c: Channel): Unit = {
    channels :+= c
    policies += c.chanId -> RoutingPolicy(80, 1000, 1)
    channelEvents.publish(ChannelEventUpdate(ChannelEventUpdate.UpdateType.OPEN_CHANNEL, openChannel = Some(c)))
    graphEvents.publish(GraphTopologyUpdate(channelUpdates = Seq(edgeUpdate(c))))
    backups.publish(snapshot())
  }

  def edgeUpdate(c: Channel): ChannelEdgeUpdate =
    ChannelEdgeUpdate(c.chanId, Some(channelPoint(c.channelPoint)), c.capacity, policies.get(c.chanId), self, c.remotePubkey)

  /** Closes a channel on chain: cooperatively the local balance returns to the wallet, forced it waits for a sweep. */
  def close(c: Channel, kind: ChannelCloseSummary.ClosureType, rate: Long): ChannelCloseSummary = {
    val local = Output(if (kind.isCooperativeClose) newAddress() else "timelocked:" + c.channelPoint, c.localBalance)
    val tx = if (kind.isAbandoned) None else Some(publish(Seq(c.channelPoint), Seq(local, Output("remote:" + c.remotePubkey, c.remoteBalance)), 0))
    if (kind.isLocalForceClose) tx.foreach(t => sweeps :+= Sweep(s"${t.txid}:0", c.localBalance, rate))
    val summary = ChannelCloseSummary(c.channelPoint, c.chanId, c.remotePubkey, c.capacity, height, c.localBalance, tx.fold("")(_.txid), kind)
    channels = channels.filterNot(_ == c)
    pendingChannels = pendingChannels.filterNot(_ == c)
    closedChannels :+= summary
    channelEvents.publish(ChannelEventUpdate(ChannelEventUpdate.UpdateType.CLOSED_CHANNEL, closedChannel = Some(summary)))
    graphEvents.publish(GraphTopologyUpdate(closedChans = Seq(ClosedChannelUpdate(c.chanId, c.capacity, height, Some(channelPoint(c.channelPoint))))))
    backups.publish(snapshot())
    summary
  }

  /** Channel backups: the channel's data in plain text, sealed with an HMAC of the node key. */
  def seal(body: String): ByteString = ByteString.copyFrom(body.getBytes ++ hmac(key, body.getBytes))
  /**
   * Backups here are plain text sealed with an HMAC, not encrypted as lnd's static channel backups
   * are. Restored channels come back inactive, and capacity minus local balance becomes their
   * remote balance.
   */
  def unsealBackup(backup: ByteString): Seq[Channel] = {
    val (body, mac) = backup.toByteArray.splitAt(backup.size - 32)
    if (backup.size < 32 || !MessageDigest.isEqual(mac, hmac(key, body))) invalid("channel backup: seal is broken")
    new String(body).split("\n").toSeq.filter(_.nonEmpty).map(_.split(";")).map {
      case Array(p, remote, id, capacity, local) => Channel(false, remote, p, id.toLong, capacity.toLong, local.toLong, capacity.toLong - local.toLong)
    }
  }
  def backupOf(c: Channel): String = Seq(c.channelPoint, c.remotePubkey, c.chanId, c.capacity, c.localBalance).mkString(";")
  def snapshot(): ChanBackupSnapshot = ChanBackupSnapshot(
    Some(ChannelBackups(channels.map(c => ChannelBackup(Some(channelPoint(c.channelPoint)), seal(backupOf(c)))))),
    Some(MultiChanBackup(channels.map(c => channelPoint(c.channelPoint)), seal(channels.map(backupOf).mkString("\n")))))

  def addInvoice(in: Invoice): Invoice = {
    if (invoices.exists(_.rHash == in.rHash)) invalid("invoice with payment hash already exists")
    val invoice = in.copy(creationDate = now, expiry = if (in.expiry > 0) in.expiry else 86400, addIndex = invoices.size + 1L,
      state = Invoice.InvoiceState.OPEN)
    val added = invoice.withPaymentRequest(payReq(PayReq(self, hex(in.rHash), in.value, invoice.creationDate, invoice.expiry, in.memo)))
    invoices :+= added
    invoiceEvents.publish(added)
    added
  }

  def updateInvoice(invoice: Invoice): Invoice = {
    invoices = invoices.map(i => if (i.rHash == invoice.rHash) invoice else i)
    invoiceEvents.publish(invoice)
    invoice
  }

  def settle(invoice: Invoice, paid: Long): Invoice = updateInvoice(invoice.copy(state = Invoice.InvoiceState.SETTLED,
    settleDate = now, settleIndex = invoices.count(_.settleIndex > 0) + 1L, amtPaidSat = paid))

  /** A route to a peer over one of our channels that has `amount` of local balance. */
  def route(dest: String, amount: Long): Option[Route] =
    // Only one-hop routes are found here, over a direct active channel, where lnd's pathfinding
    // searches the whole channel graph.
    channels.find(c => c.remotePubkey == dest && c.active && c.localBalance >= amount).map { c =>
      Route(height + 40, 0, amount * 1000, Seq(Hop(c.chanId, dest, amount * 1000, 0, height + 40)))
    }

  /**
   * Pays a hash: the node settles an open invoice of its own; an imaginary peer fails an HTLC it
   * gets; a destination that no channel reaches fails with no route.
   */
  def pay(dest: String, hash: ByteString, amount: Long, request: String, given: Option[Route] = None): Payment = {
    val invoice = invoices.find(i => i.rHash == hash && i.state.isOpen).filter(_ => dest == self)
    val amt = if (amount > 0) amount else invoice.fold(0L)(_.value)
    val path = given.orElse(if (dest == self) Some(Route(height + 40, 0, amt * 1000)) else route(dest, amt))
    val attempt = path.map { r => lastAttemptId += 1; HTLCAttempt(lastAttemptId, HTLCAttempt.HTLCStatus.FAILED, Some(r),
      now * 1000000000L, now * 1000000000L, Some(Failure(Failure.FailureCode.INCORRECT_OR_UNKNOWN_PAYMENT_DETAILS))) }
    lastPaymentIndex += 1
    val payment = Payment(hex(hash), amt, 0, "", request, Payment.PaymentStatus.FAILED, attempt.toSeq, lastPaymentIndex,
      if (path.isEmpty) PaymentFailureReason.FAILURE_REASON_NO_ROUTE else PaymentFailureReason.FAILURE_REASON_INCORRECT_PAYMENT_DETAILS,
      now * 1000000000L)
    val done = invoice.filter(i => amt >= i.value && path.nonEmpty) match {
      case Some(i) if i.rPreimage.isEmpty =>
        updateInvoice(i.copy(state = Invoice.InvoiceState.ACCEPTED, amtPaidSat = amt))
        payment.copy(status = Payment.PaymentStatus.IN_FLIGHT, failureReason = PaymentFailureReason.FAILURE_REASON_NONE,
          htlcs = attempt.map(_.copy(status = HTLCAttempt.HTLCStatus.IN_FLIGHT, failure = None)).toSeq)
      case Some(i) =>
        settle(i, amt)
        payment.copy(paymentPreimage = hex(i.rPreimage), status = Payment.PaymentStatus.SUCCEEDED,
          failureReason = PaymentFailureReason.FAILURE_REASON_NONE,
          htlcs = attempt.map(_.copy(status = HTLCAttempt.HTLCStatus.SUCCEEDED, failure = None, preimage = i.rPreimage)).toSeq)
      case None => payment
    }
    payments :+= done
    paymentEvents.publish(done)
    if (!done.status.isInFlight) attempt.foreach { a =>
      val nodes = self +: a.getRoute.hops.map(_.pubKey)
      val pairs = nodes.zip(nodes.tail)
      (if (done.status.isSucceeded) pairs else pairs.takeRight(1)).foreach { pair =>
        val d = missionControl.getOrElse(pair, dalnerex.PairData())
        missionControl += pair -> (if (done.status.isSucceeded) d.copy(successTime = now, successAmtMsat = amt * 1000)
          else d.copy(failTime = now, failAmtMsat = amt * 1000))
      }
      val event = dalnerex.HtlcEvent(0, a.getRoute.hops.headOption.fold(0L)(_.chanId), 0, a.attemptId, now * 1000000000L,
        dalnerex.HtlcEvent.EventType.SEND, done.status.isSucceeded)
      htlcEvents.publish(event)
      if (done.status.isSucceeded && dest == self) htlcEvents.publish(event.copy(eventType = dalnerex.HtlcEvent.EventType.RECEIVE))
    }
    done
  }

  /** Pays a payment request, or else a hash to a destination (the node itself when none is given). */
  def payRequest(dest: ByteString, amount: Long, hash: ByteString, request: String): Payment = {
    val decoded = Some(request).filter(_.nonEmpty).map(decodePayReq)
    pay(decoded.fold(if (dest.isEmpty) self else hex(dest))(_.destination), decoded.fold(hash)(r => bytes(r.paymentHash)),
      if (amount > 0) amount else decoded.fold(0L)(_.numSatoshis), request)
  }

  def payRoute(hash: ByteString, route: Route): Payment =
    pay(route.hops.lastOption.fold(self)(_.pubKey), hash, route.hops.lastOption.fold(route.totalAmtMsat)(_.amtToForwardMsat) / 1000, "", Some(route))

  /** Ends the payment in flight to a hold invoice: with its preimage once settled, failed once canceled. */
  def resolve(hash: ByteString, preimage: Option[ByteString]): Unit =
    payments.find(p => p.paymentHash == hex(hash) && p.status.isInFlight).foreach { p =>
      val resolved = preimage.fold(p.copy(status = Payment.PaymentStatus.FAILED,
        failureReason = PaymentFailureReason.FAILURE_REASON_INCORRECT_PAYMENT_DETAILS,
        htlcs = p.htlcs.map(_.copy(status = HTLCAttempt.HTLCStatus.FAILED, failure = Some(Failure(Failure.FailureCode.INCORRECT_OR_UNKNOWN_PAYMENT_DETAILS))))))(
        r => p.copy(status = Payment.PaymentStatus.SUCCEEDED, paymentPreimage = hex(r),
          htlcs = p.htlcs.map(_.copy(status = HTLCAttempt.HTLCStatus.SUCCEEDED, preimage = r))))
      payments = payments.map(x => if (x == p) resolved else x)
      paymentEvents.publish(resolved)
    }

  /**
   * Events to the node's streams: each subscriber gets what is published after its stream starts,
   * after the items `first` gives at that moment.
   */
  final class Topic[T] {
    private var queues = List.empty[BoundedSourceQueue[T]]

    def subscribers: Int = Node.this.synchronized(queues.size)

    def publish(item: T): Unit = Node.this.synchronized {
      queues = queues.filter(_.offer(item) != QueueOfferResult.QueueClosed)
    }

    def subscribe(first: => Seq[T] = Nil): Source[T, NotUsed] =
      Source.queue[T](1024).mapMaterializedValue { queue =>
        Node.this.synchronized {
          first.foreach(queue.offer)
          queues ::= queue
        }
        NotUsed
      }
  }
}
