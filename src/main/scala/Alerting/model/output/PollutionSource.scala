/*
 * Row shapes of pollution source queries. Each type has an Anorm row parser naming its database
 * columns and a JSON writer using its field names, so a query goes from SQL rows to JSON replies
 * without further mapping. Only the parameter and activity codes and the active flag are required:
 * a null in one of them makes the row parser fail, while other null columns become None.
 */
package Alerting.model.output

import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

case class PollutionSourceParameter(parameterCode: String, note: Option[Int])

object PollutionSourceParameter {
  /**
   * Needs codeparametre and a nullable note, e.g. the row ('1340', null) gives
   * PollutionSourceParameter("1340", None).
   */
  implicit val parser: RowParser[PollutionSourceParameter] =
    (str("codeparametre") ~ get[Option[Int]]("note")).map { case code ~ note => PollutionSourceParameter(code, note) }
  implicit val writes: Writes[PollutionSourceParameter] = Json.writes[PollutionSourceParameter]
}

case class PollutionSourceActivity(activityCode: String, note: Option[Int], parameterCode: String)

object PollutionSourceActivity {
  /**
   * The select must provide the codeactivite, note and codeparametre columns; only note may be
   * null.
   */
  implicit val parser: RowParser[PollutionSourceActivity] =
    (str("codeactivite") ~ get[Option[Int]]("note") ~ str("codeparametre")).map {
      case activity ~ note ~ parameter => PollutionSourceActivity(activity, note, parameter)
    }
  implicit val writes: Writes[PollutionSourceActivity] = Json.writes[PollutionSourceActivity]
}

case class PollutionSourceActivityFullData(parameterCode: String,
                                           parameterName: Option[String],
                                           name: Option[String],
                                           installationId: Option[String],
                                           cityCode: Option[String],
                                           cityName: Option[String],
                                           note: Option[Int],
                                           activityCode: String,
                                           activityLabel: Option[String],
                                           activityCategory: Option[Int],
                                           x: Option[Double],
                                           y: Option[Double],
                                           projection: Option[Int],
                                           icpe: Option[Boolean],
                                           dischargeAgreement: Option[Boolean],
                                           active: Boolean)

object PollutionSourceActivityFullData {
  /**
   * Columns are found by name, so their order in the select does not matter. The pattern, however,
   * builds the case class by position and must follow the field order.
   */
  implicit val parser: RowParser[PollutionSourceActivityFullData] =
    (str("codeparametre") ~ get[Option[String]]("nomparametre") ~ get[Option[String]]("nom") ~
      get[Option[String]]("identifiantinstallation") ~ get[Option[String]]("codecommune") ~ get[Option[String]]("nomcommune") ~
      get[Option[Int]]("note") ~ str("codeactivite") ~ get[Option[String]]("libelleactivite") ~ get[Option[Int]]("categorieactivite") ~
      get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~ get[Option[Boolean]]("icpe") ~
      get[Option[Boolean]]("conventiondeversement") ~ bool("actif")).map {
      case code ~ parameterName ~ name ~ installationId ~ cityCode ~ cityName ~ note ~ activity ~ label ~ category ~ x ~ y ~
        projection ~ icpe ~ agreement ~ active =>
        PollutionSourceActivityFullData(code, parameterName, name, installationId, cityCode, cityName, note, activity, label,
          category, x, y, projection, icpe, agreement, active)
    }
  /**
   * The JSON keys are the Scala field names, such as activityCode and cityName, not the column
   * names.
   */
  implicit val writes: Writes[PollutionSourceActivityFullData] = Json.writes[PollutionSourceActivityFullData]
}
