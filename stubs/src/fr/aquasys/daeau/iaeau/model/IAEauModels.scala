// Stand-in for the maker's data library (fr.aquasys.daeau): the forecast models, their predicted
// measures and the data exchanged with the IAEau calculation.
package fr.aquasys.daeau.iaeau.model

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json._

case class IAEauModel(idModel: Int,
                      idStation: Int,
                      stationType: String,
                      typeId: Int,
                      typeModel: String,
                      name: Option[String] = None,
                      params: Option[String] = None,
                      horizon: Option[Int] = None,
                      horizonMode: Option[String] = None,
                      lastCalcul: Option[Int] = None,
                      simulationDate: Option[DateTime] = None,
                      updateLogin: Option[String] = None)

case class PredMeasure(idStation: Int,
                       idSensor: Int,
                       uploadDate: DateTime,
                       date: DateTime,
                       value: Option[Double],
                       predictedModel: String,
                       author: String,
                       predictedModelType: Option[String],
                       horizon: Int,
                       horizonMode: String,
                       horizonDate: Int,
                       valueSup: Option[Double] = None,
                       valueInf: Option[Double] = None,
                       gap: Option[Double] = None)

case class IAVal(value: Option[Double])

object IAVal {
  def apply(value: Double): IAVal = IAVal(Some(value))
  def apply(value: Long): IAVal = IAVal(Some(value.toDouble))
  implicit val format: Format[IAVal] = Format(
    Reads.optionWithNull[Double].map(IAVal(_)),
    Writes(v => Json.toJson(v.value)))
}

case class AquasysDataColumn(id: Int, name: String, typeColumn: String)

object AquasysDataColumn {
  implicit val format: Format[AquasysDataColumn] = Json.format[AquasysDataColumn]
}

case class AquasysData(id: Int,
                       dataset: Seq[AquasysDataColumn] = Nil,
                       filename: Option[String] = None,
                       dataTable: Seq[Seq[IAVal]] = Nil,
                       learningId: Option[String] = None) {
  def data: Seq[Seq[IAVal]] = dataTable
}

object AquasysData {
  implicit val format: Format[AquasysData] = Json.using[Json.WithDefaultValues].format[AquasysData]
}

case class ChainParameter(id: Int, name: String, value: String, updateDate: DateTime, updateLogin: String)

object ChainParameter {
  implicit val format: Format[ChainParameter] = Json.format[ChainParameter]
}
