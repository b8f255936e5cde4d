/*
 * Starts the alerting worker. Guice builds every controller from AlertingModule, which hands out
 * one shared database pool and one shared HTTP client. start then connects the controllers to the
 * message bus with one job subscription and four request-reply handlers. main calls start once,
 * then blocks its thread so the process keeps serving messages.
 */
package Alerting

import Alerting.controllers.{AlertController, AlertJobController, PollutionController}
import akka.actor.ActorSystem
import akka.stream.Materializer
import com.google.inject.{AbstractModule, Guice, Injector}
import fr.aquasys.rabbitmq.api.RabbitBus
import fr.aquasys.rabbitmq.api.constant.{AlertRouting, PollutionRouting}
import play.api.db.{Database, Databases}
import play.api.libs.ws.WSClient
import play.api.libs.ws.ahc.AhcWSClient

/**
 * The worker: builds the injector, subscribes AlertJobController to its topic, registers the RPC
 * handlers, and runs until stopped. Settings: DB_URL, DB_USER, DB_PASSWORD, RABBITMQ_URI.
 */
object Main {

  /**
   * Binding to instances makes every injected Database or WSClient the same object, and configure
   * forces the lazy vals when the injector is created.
   */
  class AlertingModule extends AbstractModule {
    override def configure(): Unit = {
      bind(classOf[Database]).toInstance(database)
      bind(classOf[WSClient]).toInstance(wsClient)
    }
  }

  /**
   * When the variables are unset, it falls back to a local PostgreSQL database named alerting,
   * with user and password alerting.
   */
  lazy val database: Database = Databases("org.postgresql.Driver",
    sys.env.getOrElse("DB_URL", "jdbc:postgresql://localhost:5432/alerting"), "default",
    Map("username" -> sys.env.getOrElse("DB_USER", "alerting"), "password" -> sys.env.getOrElse("DB_PASSWORD", "alerting")))

  lazy val wsClient: WSClient = AhcWSClient()(Materializer(ActorSystem("alerting")))

  /**
   * Each call builds a new injector, but all injectors share the same lazy database and client.
   */
  def injector(): Injector = Guice.createInjector(new AlertingModule)

  def start(injector: Injector): Unit = {
    RabbitBus.subscribe(injector.getInstance(classOf[AlertJobController]), "alerting.jobs")
    val alertController = injector.getInstance(classOf[AlertController])
    val pollutionController = injector.getInstance(classOf[PollutionController])
    RabbitBus.registerRPC(AlertRouting.ALERT_TEST_MAIL, alertController.testMail)
    RabbitBus.registerRPC(PollutionRouting.POLLUTION_ACTIVITIES_FROM_PARAMETER, pollutionController.getPollutionActivitiesFromParameter)
    RabbitBus.registerRPC(PollutionRouting.POLLUTION_PARAMETERS_FROM_ACTIVITY, pollutionController.getPollutionParametersFromActivity)
    RabbitBus.registerRPC(PollutionRouting.POLLUTION_FROM_PARAMS, pollutionController.getPollutionFromParams)
  }

  def main(args: Array[String]): Unit = {
    start(injector())
    println("Alerting worker started")
    // Joining the current thread never returns, so main waits until the process is stopped.
    Thread.currentThread().join()
  }
}
