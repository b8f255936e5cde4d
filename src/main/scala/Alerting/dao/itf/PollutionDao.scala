package Alerting.dao.itf

import Alerting.dao.AnormPollutionDao
import Alerting.domain.PollutionSourceActivityParams
import Alerting.model.output.{PollutionSourceActivity, PollutionSourceActivityFullData, PollutionSourceParameter}
import com.google.inject.ImplementedBy

/**
  * Pollution dao interface
  */
@ImplementedBy(classOf[AnormPollutionDao])
trait PollutionDao {

  /**
    * Retrieve activities which can pollute a specified parameter
    * @param parameters parameter codes
    */
  def getPollutionFromParameter(parameters: Seq[String]): Seq[PollutionSourceActivity]

  /**
    * Retrieve parameters which can be polluted by an activity
    * @param activity activity code
    */
  def getPollutionFromActivity(activity: String): Seq[PollutionSourceParameter]

  /**
    * Retrieve detailed pollution data according to given params
    * @param params pollution params
    */
  def getPollutionFromParams(params: PollutionSourceActivityParams): Seq[PollutionSourceActivityFullData]
}
