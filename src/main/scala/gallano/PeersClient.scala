package gallano

import akka.grpc.AkkaGrpcGenerated
import akka.grpc.scaladsl.{AkkaGrpcClient, SingleResponseRequestBuilder}

/**
 * Client for the Peers service: the service's methods, and for each of them the lifted form that
 * returns a request builder, to which headers such as a macaroon can be added before `invoke`.
 */
@AkkaGrpcGenerated
trait PeersClient extends Peers with AkkaGrpcClient {
  def updateNodeAnnouncement(): SingleResponseRequestBuilder[NodeAnnouncementUpdateRequest, NodeAnnouncementUpdateResponse]
}
