// Stand-in for the Lightning node daemon, which can't be had here: no part of the library.
// Its ChainNotifier and Invoices services, on the shared in-memory node.
package stubs

import akka.NotUsed
import akka.stream.scaladsl.Source
import com.google.protobuf.ByteString
import dratenia._
import lnrpc.Invoice
import lorvemex._

import Node._

final class ChainNotifierService(node: Node) extends ChainNotifier {
  /** Checks at the tip now and at each new block, and sends the first answer. */
  private def once[T](check: => Option[T]): Source[T, NotUsed] =
    node.newBlocks.subscribe(Seq(node.blocks.last)).mapConcat(_ => node.synchronized(check).toList).take(1)

  def registerConfirmationsNtfn(in: ConfRequest): Source[ConfEvent, NotUsed] = once {
    node.txs.find(t => t.txid == hex(in.txid) && node.height - t.height + 1 >= math.max(1, in.numConfs))
      .map(t => ConfEvent(in.txid, bytes(node.blocks(t.height).hash), t.height))
  }

  def registerSpendNtfn(in: SpendRequest): Source[SpendEvent, NotUsed] = once {
    val outpoint = s"${hex(in.getOutpoint.hash)}:${in.getOutpoint.index}"
    node.txs.find(_.inputs.contains(outpoint)).map(t => SpendEvent(bytes(t.txid), t.inputs.indexOf(outpoint), t.height))
  }

  def registerBlockEpochNtfn(in: BlockEpoch): Source[BlockEpoch, NotUsed] =
    node.newBlocks.subscribe(node.blocks.drop(in.height + 1)).map(b => BlockEpoch(bytes(b.hash), b.height))
}

final class InvoicesService(node: Node) extends Invoices {
  private def invoice(hash: ByteString) = node.invoices.find(_.rHash == hash).getOrElse(notFound("unable to locate invoice"))

  def subscribeSingleInvoice(in: SubscribeSingleInvoiceRequest): Source[Invoice, NotUsed] =
    node.invoiceEvents.subscribe(node.invoices.filter(_.rHash == in.rHash)).filter(_.rHash == in.rHash)

  def cancelInvoice(in: CancelInvoiceMsg) = node.run {
    val i = invoice(in.paymentHash)
    if (i.state.isSettled) failed("invoice already settled")
    node.updateInvoice(i.withState(Invoice.InvoiceState.CANCELED))
    node.resolve(i.rHash, None)
    CancelInvoiceResp()
  }

  def addHoldInvoice(in: AddHoldInvoiceRequest) = node.run {
    val i = node.addInvoice(Invoice(memo = in.memo, rHash = in.hash, value = in.value, expiry = in.expiry))
    AddHoldInvoiceResp(i.paymentRequest, i.addIndex)
  }

  def settleInvoice(in: SettleInvoiceMsg) = node.run {
    val i = invoice(ByteString.copyFrom(sha256(in.preimage.toByteArray)))
    // An open invoice is settled here even though no HTLC is held for it. The real daemon (lnd)
    // refuses that and settles a hold invoice only once it is accepted.
    if (i.state.isSettled || i.state.isCanceled) failed(s"invoice is ${i.state.name.toLowerCase}")
    node.settle(i.withRPreimage(in.preimage), i.amtPaidSat)
    node.resolve(i.rHash, Some(in.preimage))
    SettleInvoiceResp()
  }

  def lookupInvoiceV2(in: LookupInvoiceMsg) = node.run(invoice(in.paymentHash))
}
