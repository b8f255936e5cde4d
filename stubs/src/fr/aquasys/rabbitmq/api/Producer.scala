// Stand-in for the maker's bus client (fr.aquasys.rabbitmq): the client side of an RPC over RabbitMQ.
package fr.aquasys.rabbitmq.api

import play.api.libs.json.{Json, Reads}

import scala.concurrent.{ExecutionContext, Future}

trait Producer {
  def sendRPC[T: Reads](routingKey: String, message: String): Future[T] =
    RabbitBus.rpc(routingKey, message).map(reply => Json.parse(reply).as[T])(ExecutionContext.global)
}
