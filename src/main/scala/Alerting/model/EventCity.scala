/*
 * Parses a database row into an EventCity by reading seven named columns and chaining them with
 * anorm's ~ combinator.
 */
package Alerting.model

import anorm.{Column, RowParser, SqlParser, ~}
import org.joda.time.DateTime

case class EventCity(
                      id: Int,
                      insee: String,
                      niveau: Int,
                      `type`: String,
                      startDate: DateTime,
                      endDate: Option[DateTime] = None,
                      jobExecutionId: Long
                    )

object EventCity {
  implicit val parser: RowParser[EventCity] = {
    SqlParser.get[Int]("id") ~
      SqlParser.get[String]("insee") ~
      SqlParser.get[Int]("niveau") ~
      SqlParser.get[String]("type") ~
      SqlParser.get[DateTime]("startdate") ~
      SqlParser.get[Option[DateTime]]("enddate") ~
      SqlParser.get[Long]("jobexecutionid") map {
      // Binds the type column as eventType because type is a Scala keyword; a NULL in any column
      // but enddate fails the row, while a NULL enddate becomes None.
      case id ~ insee ~ niveau ~ eventType ~ startDate ~ endDate ~ jobExecutionId =>
        EventCity(id, insee, niveau, eventType, startDate, endDate, jobExecutionId)
    }
  }
}
