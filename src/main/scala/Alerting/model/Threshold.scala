/*
 * Maps a SQL row's titre and valeur columns into a Threshold through an implicit anorm row parser.
 */
package Alerting.model

import anorm.SqlParser._
import anorm._

case class Threshold(title: String, value: Option[Double])

object Threshold {
  implicit val parser: RowParser[Threshold] = {
    get[String]("titre") ~
    get[Option[Double]]("valeur") map {
      case title ~ value => Threshold(title, value)
    }
  }
}
