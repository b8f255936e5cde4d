// Stand-in for the scheduler and the screens that send this worker its messages:
//   Sender job <routingKey> '<JobInput JSON>'   publishes a job
//   Sender rpc <routingKey> '<JSON>'            sends an RPC and prints the reply
package stubs

import fr.aquasys.rabbitmq.api.RabbitBus

import scala.concurrent.Await
import scala.concurrent.duration._

object Sender {
  def main(args: Array[String]): Unit = {
    args.toList match {
      case "job" :: routingKey :: message :: Nil =>
        RabbitBus.publish(routingKey, message)
        println(s"Job sent on $routingKey")
      case "rpc" :: routingKey :: message :: Nil =>
        println(Await.result(RabbitBus.rpc(routingKey, message), 2.minutes))
      case _ =>
        System.err.println("usage: Sender job|rpc <routingKey> <json>")
        sys.exit(2)
    }
    RabbitBus.connection.close()
  }
}
