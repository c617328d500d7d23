/*
 * Tests the chain notifier streams and hold invoices against a node that Fixture.start runs in
 * this process. Each test subscribes to a stream and waits with subscribed until the node counts
 * that subscriber. Only then does it trigger events with send or a payment, so no event goes out
 * before the stream exists.
 */
import akka.stream.scaladsl.Sink
import com.google.protobuf.ByteString
import dratenia._
import io.grpc.Status.Code
import lnrpc.{DefaultLightningClient, Invoice, ListPaymentsRequest, ListUnspentRequest, SendCoinsRequest, SendRequest}
import lorvemex._
import org.junit.Assert._
import org.junit.Test
import stubs.Node.{bytes, sha256}

import Fixture._

class ChainAndInvoicesTest {
  /**
   * JUnit creates a new instance for each test method, so each test gets its own node and port.
   */
  private val (node, settings) = start()
  private val lightning = DefaultLightningClient(settings)
  private val notifier = DefaultChainNotifierClient(settings)
  /**
   * Pays 10000 sat to a fixed address and returns the txid, and as the block test shows, each call
   * adds one block.
   */
  private def send() = await(lightning.sendCoins(SendCoinsRequest("bcrt1qdest", 10000))).txid

  @Test def blocksAfterTheGivenHeightThenNewOnes(): Unit = {
    val blocks = notifier.registerBlockEpochNtfn(BlockEpoch(height = 98)).take(3).runWith(Sink.seq)
    subscribed(node.newBlocks)
    send()
    // Registering at height 98 replays blocks 99 and 100, and the block that send mines, 101,
    // completes take(3).
    assertEquals(Seq(99, 100, 101), await(blocks).map(_.height))
    assertEquals(bytes(node.blocks(101).hash), await(blocks).last.hash)
  }

  @Test def confirmationsAndSpends(): Unit = {
    // Watches the largest unspent output, which the expected SpendEvent shows is the one the next
    // send spends.
    val utxo = await(lightning.listUnspent(ListUnspentRequest())).utxos.maxBy(_.amountSat).getOutpoint
    val spend = notifier.registerSpendNtfn(SpendRequest(Some(Outpoint(bytes(utxo.txidStr), utxo.outputIndex)))).runWith(Sink.head)
    subscribed(node.newBlocks)
    val txid = send()
    assertEquals(SpendEvent(bytes(txid), 0, 101), await(spend))
    val conf = notifier.registerConfirmationsNtfn(ConfRequest(bytes(txid), 3)).runWith(Sink.seq)
    subscribed(node.newBlocks)
    send()
    // The transaction mined in block 101 has two of the three requested confirmations at block
    // 102, so the stream is still open. The next send mines block 103 and completes the stream
    // with one event.
    assertFalse(conf.isCompleted)
    send()
    assertEquals(Seq(ConfEvent(bytes(txid), bytes(node.blocks(101).hash), 101)), await(conf))
  }

  @Test def holdInvoices(): Unit = {
    val invoices = DefaultInvoicesClient(settings)
    val preimage = ByteString.copyFrom(sha256("secret".getBytes))
    val hash = ByteString.copyFrom(sha256(preimage.toByteArray))
    val request = await(invoices.addHoldInvoice(AddHoldInvoiceRequest("hold", hash, 1000))).paymentRequest
    val states = invoices.subscribeSingleInvoice(SubscribeSingleInvoiceRequest(hash)).take(3).runWith(Sink.seq)
    subscribed(node.invoiceEvents)
    await(lightning.sendPaymentSync(SendRequest(paymentRequest = request)))
    assertEquals(Invoice.InvoiceState.ACCEPTED, await(invoices.lookupInvoiceV2(LookupInvoiceMsg(hash))).state)
    // A preimage whose hash matches no invoice is rejected as NOT_FOUND, not with a state error.
    fails(Code.NOT_FOUND, invoices.settleInvoice(SettleInvoiceMsg(ByteString.copyFromUtf8("wrong"))))
    await(invoices.settleInvoice(SettleInvoiceMsg(preimage)))
    assertEquals(Seq("OPEN", "ACCEPTED", "SETTLED"), await(states).map(_.state.name))
    assertEquals(preimage, await(invoices.lookupInvoiceV2(LookupInvoiceMsg(hash))).rPreimage)
    assertEquals(Seq("SUCCEEDED"), await(lightning.listPayments(ListPaymentsRequest())).payments.map(_.status.name))
    // A settled hold invoice can no longer be cancelled.
    fails(Code.FAILED_PRECONDITION, invoices.cancelInvoice(CancelInvoiceMsg(hash)))

    val other = ByteString.copyFrom(sha256("other".getBytes))
    await(lightning.sendPaymentSync(SendRequest(paymentRequest = await(invoices.addHoldInvoice(AddHoldInvoiceRequest("", other, 5))).paymentRequest)))
    await(invoices.cancelInvoice(CancelInvoiceMsg(other)))
    assertEquals(Invoice.InvoiceState.CANCELED, await(invoices.lookupInvoiceV2(LookupInvoiceMsg(other))).state)
    // Cancelling the accepted second invoice turns its payment to FAILED, which shows only when
    // incomplete payments are included.
    assertEquals(Seq("SUCCEEDED", "FAILED"), await(lightning.listPayments(ListPaymentsRequest(includeIncomplete = true))).payments.map(_.status.name))
  }
}
