// Stand-in for the maker's bus client (fr.aquasys.rabbitmq): one topic exchange on a real RabbitMQ
// (com.rabbitmq:amqp-client). The broker's address is the setting RABBITMQ_URI.
package fr.aquasys.rabbitmq.api

import java.util.UUID

import com.rabbitmq.client._
import fr.aquasys.rabbitmq.domain.JobInput
import play.api.libs.json.{JsValue, Json}

import scala.collection.JavaConverters._
import scala.concurrent.{Future, Promise}
import scala.util.Try

object RabbitBus {
  val EXCHANGE = "sieau"

  type RpcHandler = (JsValue, Map[String, Any], String, String) => String

  lazy val connection: Connection = {
    val factory = new ConnectionFactory()
    factory.setUri(sys.env.getOrElse("RABBITMQ_URI", "amqp://guest:guest@localhost:5672"))
    factory.newConnection("alerting")
  }

  private def newChannel(): Channel = {
    val channel = connection.createChannel()
    channel.exchangeDeclare(EXCHANGE, BuiltinExchangeType.TOPIC, true)
    channel
  }

  /** Consumes the JobInput messages published under the model's topic and hands each to execute. */
  def subscribe(model: Model, queue: String): Unit = {
    val channel = newChannel()
    channel.queueDeclare(queue, true, false, false, null)
    channel.queueBind(queue, EXCHANGE, model.getRoutingKey())
    channel.basicConsume(queue, false, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        try {
          Json.parse(body).validate[JobInput].fold(
            error => println(s"Unreadable job on ${envelope.getRoutingKey}: $error"),
            jobInput => model.execute(envelope.getRoutingKey, jobInput))
        } catch {
          case e: Throwable => e.printStackTrace()
        } finally channel.basicAck(envelope.getDeliveryTag, false)
      }
    })
  }

  /** Answers the RPCs of one routing key with the handler's string, sent to reply_to. */
  def registerRPC(routingKey: String, handler: RpcHandler): Unit = {
    val channel = newChannel()
    channel.queueDeclare(routingKey, false, false, true, null)
    channel.queueBind(routingKey, EXCHANGE, routingKey)
    channel.basicConsume(routingKey, false, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        val headers: Map[String, Any] = Option(props.getHeaders).map(_.asScala.toMap.mapValues(v => v: Any).toMap).getOrElse(Map())
        val reply = try {
          handler(Json.parse(body), headers, headers.get("module").map(_.toString).getOrElse(""),
            headers.get("user").map(_.toString).getOrElse(""))
        } catch {
          case e: Throwable => e.printStackTrace(); Json.obj("error" -> 500).toString
        }
        if (props.getReplyTo != null) {
          val replyProps = new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).build()
          channel.basicPublish("", props.getReplyTo, replyProps, reply.getBytes("UTF-8"))
        }
        channel.basicAck(envelope.getDeliveryTag, false)
      }
    })
  }

  def publish(routingKey: String, message: String): Unit = {
    val channel = newChannel()
    try channel.basicPublish(EXCHANGE, routingKey, null, message.getBytes("UTF-8"))
    finally channel.close()
  }

  /** Publishes message on routingKey and completes with the reply's body. */
  def rpc(routingKey: String, message: String, module: String = "alerting", user: String = "sieauJob"): Future[String] = {
    val channel = newChannel()
    val replyQueue = channel.queueDeclare().getQueue
    val correlationId = UUID.randomUUID().toString
    val promise = Promise[String]()
    channel.basicConsume(replyQueue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit =
        if (props.getCorrelationId == correlationId && promise.trySuccess(new String(body, "UTF-8"))) {
          new Thread(() => Try(channel.close())).start()
        }
    })
    val props = new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(correlationId)
      .headers(Map[String, AnyRef]("module" -> module, "user" -> user).asJava).build()
    channel.basicPublish(EXCHANGE, routingKey, props, message.getBytes("UTF-8"))
    promise.future
  }
}
