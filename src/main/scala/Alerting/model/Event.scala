/*
 * Maps a database row to an Event that holds only its closure date, read from column datecloture,
 * where SQL NULL becomes None.
 */
package Alerting.model

import anorm.{Column, RowParser, SqlParser}
import org.joda.time.DateTime

case class Event (
                         closureDate: Option[DateTime]
                       )

object Event{
  implicit val parser : RowParser[Event] = {
    SqlParser.get[Option[DateTime]]("datecloture")(Column.columnToOption(Column.columnToJodaDateTime)) map {
      case closureDate =>
        Event(closureDate)
    }
  }
}
