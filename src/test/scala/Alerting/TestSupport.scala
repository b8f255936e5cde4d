/*
 * Test helpers working on the real database through Main's lazy pool. reset truncates all public
 * tables, exec and query run raw SQL, runJob drives AlertJobController while capturing its console
 * output, and mails reads back the sent mails recorded in the database. The shared injector starts
 * StubServices once, on first use.
 */
package Alerting

import java.io.ByteArrayOutputStream

import Alerting.controllers.AlertJobController
import anorm._
import com.google.inject.Injector
import fr.aquasys.rabbitmq.domain.JobInput
import org.joda.time.DateTime
import stubs.StubServices

import scala.reflect.ClassTag

/** The program's own wiring on the real database and broker, with the stand-in services started in this JVM. */
object TestSupport {
  /**
   * Lazy, so the services start once per JVM, before the first instance is injected.
   */
  lazy val injector: Injector = { StubServices.start(); Main.injector() }

  def instance[T](implicit tag: ClassTag[T]): T = injector.getInstance(tag.runtimeClass.asInstanceOf[Class[T]])

  /** Empties every table. */
  def reset(): Unit = Main.database.withConnection { implicit c =>
    // Joins every public table name into one comma-separated list, so a single truncate empties
    // them all.
    val tables = SQL"select string_agg(tablename, ',') from pg_tables where schemaname = 'public'".as(SqlParser.scalar[String].single)
    SQL(s"truncate $tables").execute()
  }

  def exec(statements: String*): Unit = Main.database.withConnection { c => statements.foreach(s => c.createStatement().execute(s)) }

  def query[T](sql: String)(implicit parser: RowParser[T]): List[T] = Main.database.withConnection { implicit c => SQL(sql).as(parser.*) }

  /**
   * Wraps any query as a subquery, so count("select * from x") gives the number of its rows.
   */
  def count(sql: String): Int = query(s"select count(*) from ($sql) q")(SqlParser.int(1)).head

  /** Runs a job through AlertJobController and returns what it printed (the job log, the SMS). */
  def runJob(routingKey: String, parameters: Seq[String], jobId: Long = 1, filters: Option[Seq[String]] = None,
             emails: Seq[String] = Nil, alertTypes: Seq[String] = Nil, contacts: Seq[Int] = Nil): String = {
    val out = new ByteArrayOutputStream()
    // Captures what is printed through Scala's Console on this thread while the job runs.
    Console.withOut(out) {
      // The second field is 1000 plus the job id (1001 for job 1), and every list is wrapped in
      // Some even when empty.
      instance[AlertJobController].execute(routingKey, JobInput(jobId, 1000 + jobId, Some(parameters), filters, Some(emails),
        Some(alertTypes), Some(contacts)))
    }
    out.toString("UTF-8")
  }

  def mails: List[(String, String)] = query("select destinataire, sujet from mails_envoyes order by id")(
    (SqlParser.str(1) ~ SqlParser.str(2)).map { case to ~ subject => (to, subject) })

  /**
   * Quotes a timestamp as an SQL literal for use inside exec strings.
   */
  def ts(date: DateTime): String = s"'${date.toString("yyyy-MM-dd HH:mm:ss")}'"
}
