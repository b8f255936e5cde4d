/*
 * Parses a row into a Measure by position, with column 1 as the date and column 2 as the value, so
 * the query's column order must match.
 */
package Alerting.model

import anorm.{RowParser, SqlParser}
import org.joda.time.DateTime
import anorm.~

case class Measure(
                    date: DateTime,
                    value: Double
                  )

object Measure {
  implicit val parser: RowParser[Measure] = {
    SqlParser.get[DateTime](1) ~
      SqlParser.get[Double](2) map {
      case date ~ value =>
        Measure(date, value)
    }
  }
}
