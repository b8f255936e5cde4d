// Stand-ins for the outside services this worker calls, started beside it (README: the start command):
// - on the bus: the mail service (each mail is stored in the stubs table mails_envoyes and printed),
//   the station service's level min/max stats, and the piezometry service's MeteoNappes model id
//   (stubs table meteonappes_modeles);
// - over HTTP on STUBS_HTTP_PORT (default 9099): AQUA6BO's climatic alerts (stubs table aqua6bo_alertes)
//   and the MeteoNappes API (token, then six daily series drawn from the piezometer's last level).
package stubs

import java.net.{InetSocketAddress, URLDecoder}
import java.util.UUID

import anorm.SqlParser._
import anorm._
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import fr.aquasys.rabbitmq.api.RabbitBus
import fr.aquasys.rabbitmq.api.constant.{MailRouting, PiezometryRouting, StationRouting}
import fr.aquasys.utils.StationTypeUtil
import org.joda.time.{DateTime, Days}
import play.api.db.{Database, Databases}
import play.api.libs.json._

import scala.collection.concurrent.TrieMap
import scala.io.Source

object StubServices {

  lazy val database: Database = Databases("org.postgresql.Driver",
    sys.env.getOrElse("DB_URL", "jdbc:postgresql://localhost:5432/alerting"), "stubs",
    Map("username" -> sys.env.getOrElse("DB_USER", "alerting"), "password" -> sys.env.getOrElse("DB_PASSWORD", "alerting")))

  private val tokens = TrieMap[String, String]()

  def sendMail(message: JsValue): String = {
    val (to, subject, body) = ((message \ "to").as[String], (message \ "subject").as[String], (message \ "message").as[String])
    database.withConnection { implicit c =>
      SQL"insert into mails_envoyes (destinataire, sujet, message, dateenvoi) values ($to, $subject, $body, ${new DateTime().toDate})"
        .executeUpdate()
    }
    println(s"[MAIL] to $to | $subject")
    Json.obj("success" -> 200).toString
  }

  def levelMinMax(message: JsValue): String = {
    val ids = (message \ "ids").as[Seq[Int]]
    val typeId = (message \ "typeId").as[Int]
    val (table, station, column) = StationTypeUtil.StationType((message \ "stationType").as[String]) match {
      case StationTypeUtil.PIEZOMETRY => ("chroniques_brutes", "codepiezometre", if (typeId == -1) "valeurngf" else "valeurmesure")
      case StationTypeUtil.HYDROMETRY => ("chroniques_hydro", "codestation", "valeurmesure")
      case StationTypeUtil.PLUVIOMETRY => ("chroniques_pluvio", "codepluviometre", "valeurmesure")
    }
    val stats = if (ids.isEmpty) Nil else database.withConnection { implicit c =>
      SQL"select #$station, min(#$column), max(#$column) from #$table where #$station in ($ids) and typeid = $typeId group by #$station"
        .as((int(1) ~ SqlParser.get[Option[Double]](2) ~ SqlParser.get[Option[Double]](3)).map { case id ~ min ~ max => Json.obj("id" -> id, "min" -> min, "max" -> max) }.*)
    }
    Json.toJson(stats).toString
  }

  def meteoNappesModelId(message: JsValue): String = {
    val modelId = database.withConnection { implicit c =>
      SQL"select modelid from meteonappes_modeles where idpiezometre = ${(message \ "id").as[Int]}".as(scalar[Int].singleOpt)
    }
    Json.obj("modelId" -> modelId).toString
  }

  def climaticAlerts(alertType: String, query: Map[String, String]): JsValue = {
    val cities = query.get("insee").toSeq.flatMap(_.split(",")).filter(_.nonEmpty)
    Json.toJson(if (cities.isEmpty) Nil else database.withConnection { implicit c =>
      SQL"select insee, etat from aqua6bo_alertes where type = $alertType and insee in ($cities)"
        .as((str("insee") ~ str("etat")).map { case insee ~ etat => Json.obj("insee" -> insee, "etat" -> etat) }.*)
    })
  }

  /** Daily points between the asked dates, from the last level of the model's piezometer. */
  def meteoNappesCompute(modelId: Int, body: JsValue): JsValue = {
    val (start, end) = (new DateTime((body \ "dateDebut").as[String]), new DateTime((body \ "dateFin").as[String]))
    val level = database.withConnection { implicit c =>
      SQL"""select coalesce(b.valeurngf, b.valeurmesure) from meteonappes_modeles m join chroniques_brutes b on b.codepiezometre = m.idpiezometre
            where m.modelid = $modelId order by b.datemesure desc limit 1""".as(scalar[Double].singleOpt)
    }.getOrElse(throw new Exception(s"No level for MeteoNappes model $modelId"))
    // Each series is a straight line from the latest stored level with a fixed daily slope, not a
    // computed forecast. For example, with a level of 100 and day 3, prev_NoRain gives 99.94 and
    // prev_90 gives 100.03.
    val slopes = Seq("prev_NoRain" -> -0.02, "prev_10" -> -0.01, "prev_20" -> -0.005, "prev_50" -> 0.0, "prev_80" -> 0.005, "prev_90" -> 0.01)
    val days = 0 to Days.daysBetween(start.toLocalDate, end.toLocalDate).getDays
    Json.obj("result" -> Json.arr(JsObject(slopes.map { case (serie, slope) =>
      serie -> Json.toJson(days.map(d => Json.obj("date" -> start.plusDays(d).toString("yyyy-MM-dd'T'00:00:00"), "value" -> (level + slope * d))))
    })))
  }

  private def handleHttp(exchange: HttpExchange): Unit = {
    val path = exchange.getRequestURI.getPath
    val query = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2)).collect {
      case Array(k, v) => k -> URLDecoder.decode(v, "UTF-8")
    }.toMap
    lazy val body = Json.parse(Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString)
    val authorized = Option(exchange.getRequestHeaders.getFirst("Authorization")).exists(h => tokens.contains(h.stripPrefix("Bearer ")))
    val (status, reply) = try {
      path.split("/").toList match {
        case "" :: "data" :: "climatic" :: "alert" :: alertType :: Nil => (200, climaticAlerts(alertType, query))
        case "" :: "Authorize" :: "authenticate" :: Nil =>
          val (email, password) = ((body \ "email").asOpt[String].getOrElse(""), (body \ "password").asOpt[String].getOrElse(""))
          // Any non-empty email and password get a fresh token here, with no check of the
          // credentials. The token is kept in memory with no expiry, and only a token issued this
          // way opens the compute route.
          if (email.isEmpty || password.isEmpty) (401, Json.obj("message" -> "Bad credentials"))
          else { val token = UUID.randomUUID().toString; tokens.put(token, email); (200, Json.obj("token" -> token)) }
        case "" :: "Model" :: "compute" :: id :: Nil if authorized => (200, meteoNappesCompute(id.toInt, body))
        case "" :: "Model" :: "compute" :: _ :: Nil => (401, Json.obj("message" -> "Unauthorized"))
        case _ => (404, Json.obj("message" -> s"Unknown path $path"))
      }
    } catch {
      case e: Throwable => (500, Json.obj("message" -> String.valueOf(e.getMessage)))
    }
    val bytes = reply.toString.getBytes("UTF-8")
    exchange.getResponseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  def start(): Unit = {
    RabbitBus.registerRPC(MailRouting.MAIL_SEND, (message, _, _, _) => sendMail(message))
    RabbitBus.registerRPC(StationRouting.STATION_LEVEL_MIN_MAX_STATS, (message, _, _, _) => levelMinMax(message))
    RabbitBus.registerRPC(PiezometryRouting.PIEZOMETER_MODEL_METEO_NAPPES_ID_READ, (message, _, _, _) => meteoNappesModelId(message))
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", sys.env.getOrElse("STUBS_HTTP_PORT", "9099").toInt), 0)
    server.createContext("/", exchange => handleHttp(exchange))
    server.start()
  }

  def main(args: Array[String]): Unit = {
    start()
    println("Stand-in services started")
    Thread.currentThread().join()
  }
}
