/*
 * Dispatches alert jobs to the component that handles them. execute matches the routing key
 * against the AlertRouting constants and hands the JobInput on. It goes to the pluvio, hydro,
 * piezo or climatic alert, to scheduled or manual model calculation, or to scheduled or manual
 * situation-map calculation. An unrecognised key is only logged. getRoutingKey returns the topic
 * constant required by the Model contract.
 */
package Alerting.controllers

import javax.inject.{Inject, Singleton}

import Alerting.controllers.calcul.ModelCalculController
import Alerting.controllers.calcul.mapSituation.MapSituationJobController
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.AlertRouting
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.LogUtil

@Singleton
class AlertJobController  @Inject()(implicit alertPluvio: AlertPluvio,
                                    alertHydro: AlertHydro,
                                    alertPiezo: AlertPiezo,
                                    alertClimatic : AlertClimatic,
                                    modelCalculController : ModelCalculController,
                                    logUtil : LogUtil,
                                    mapSituationJobController : MapSituationJobController
                                   ) extends Model{

  /**
   * The match is on exact string equality with the constants, so the order of cases matters only
   * if two constants share a value.
   */
  override def execute(routingKey: String, jobInput: JobInput): Unit = {
    routingKey match {
      case AlertRouting.ALERT_PLUVIO => alertPluvio.execute(jobInput)
      case AlertRouting.ALERT_HYDRO => alertHydro.execute(jobInput)
      case AlertRouting.ALERT_PIEZO => alertPiezo.execute(jobInput)
      case AlertRouting.ALERT_CLIMATIC => alertClimatic.execute(jobInput)
      case AlertRouting.ALERT_MODEL_CALCULATION => modelCalculController.calculateModelsScheduled(jobInput)
      case AlertRouting.ALERT_MODEL_CALCULATION_MANUALLY => modelCalculController.calculateModelsManually(jobInput)
      case AlertRouting.ALERT_SITUATION_MAP_MANUALLY_CALCULATION => mapSituationJobController.launchManuallyMapSituations(jobInput)
      case AlertRouting.ALERT_SITUATION_MAP_SCHEDULED_CALCULATION => mapSituationJobController.launchScheduledMapSituations(jobInput)
      // Catch-all for any other key: the job is dropped after an error log and nothing is
      // rethrown. A null routingKey does not match this typed pattern, so it raises a MatchError.
      case whatElse: String => logUtil.error(s"Bad routing key => $whatElse")
    }
  }

  /**
   * Returns the topic-level key, not any of the per-job keys matched in execute.
   */
  override def getRoutingKey(): String = AlertRouting.ALERT_MODEL_TOPIC

}
