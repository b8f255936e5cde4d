/*
 * Reads pollution links between analysis parameters and activities from the database through
 * Anorm, as the PollutionDao implementation. Two lookups query the parameter-activity link table
 * directly. The detailed lookup joins parameters, activities, industrial sites, installations and
 * communes. It then appends a filter clause from getConditions, whose optional {parameters}
 * placeholder is bound by getConditionParameters. Each call borrows a connection only for its own
 * duration.
 */
package Alerting.dao

import java.sql.Connection
import javax.inject.Inject

import Alerting.dao.itf.PollutionDao
import Alerting.domain.PollutionSourceActivityParams
import Alerting.model.output.{PollutionSourceActivity, PollutionSourceActivityFullData, PollutionSourceParameter}
import anorm._
import fr.aquasys.utils.{DateUtil, StringUtil}
import org.joda.time.DateTime
import play.api.db.Database

class AnormPollutionDao @Inject() (implicit database: Database) extends PollutionDao {

  override def getPollutionFromActivity(activity: String): Seq[PollutionSourceParameter] = {
    database.withConnection {
      implicit c: Connection =>
        // The interpolator binds the activity code as a parameter, giving one row per linked
        // parameter with its note.
        SQL"SELECT codeparametre, note FROM analyses_parametres_activites WHERE codeactivite = $activity".as(
          PollutionSourceParameter.parser.*)
    }
  }

  override def getPollutionFromParameter(parameters: Seq[String]): Seq[PollutionSourceActivity] = {
    database.withConnection {
      implicit c: Connection =>
        // The Seq is expanded into the IN list as bound values, and each row also carries the
        // parameter code it matched.
        SQL"SELECT codeactivite, note, codeparametre FROM analyses_parametres_activites WHERE codeparametre IN ($parameters)"
          .as(PollutionSourceActivity.parser.*)
    }
  }

  override def getPollutionFromParams(params: PollutionSourceActivityParams): Seq[PollutionSourceActivityFullData] = {
    database.withConnection { implicit c =>
      val conditions: String = getConditions(params)

      // Bound as {date} to compute the actif column: true when the site status is not 1 and the
      // installation has no end date or ends after now.
      val date = DateTime.now().toDate
      SQL(s"""
                select distinct ap.code codeparametre, ap.nom nomParametre, inst.nom, case when isi.siret is not null then isi.siret else inst.identifiant END identifiantinstallation, inst.codecommune,
                                com.nom nomcommune, apa.note, apa.codeactivite, ia.libelle libelleactivite,
                                case when isi.categorieactivite is not null then isi.categorieactivite else 3 end categorieactivite, inst.x, inst.y, inst.typeprojection, isi.icpe,
                                isi.conventiondeversement, case when (isi.statutactivite <> 1 and (inst.datefin is null or inst.datefin > {date})) then true else false end actif
                    from analyses_parametres ap
                        inner join analyses_parametres_activites apa on (ap.code = apa.codeparametre)
                        left join inst_activites ia on (ia.codeactivite = apa.codeactivite)
                        inner join inst_sites_indus isi on (isi.codeactivite = ia.codeactivite or isi.codeactivite2 = ia.codeactivite or isi.codeactivite3 = ia.codeactivite or isi.codeactivite4 = ia.codeactivite)
                        inner join aep_installations inst on (inst.codeinstallation = isi.codeinstallation)
                        left join communes com on (com.codecommune = inst.codecommune)
                        $conditions
                        order by apa.note desc, ap.nom asc, inst.nom asc
               """).on((("date" -> date): NamedParameter) +: getConditionParameters(params): _*)
        .as(PollutionSourceActivityFullData.parser.*)
    }
  }

  /**
   * Yields at most one NamedParameter, only for a non-empty list, because getConditions writes the
   * {parameters} placeholder only in that case.
   */
  private def getConditionParameters(params: PollutionSourceActivityParams): Seq[NamedParameter] = {
    params.parameters.filter(_.nonEmpty).map(parameters => ("parameters" -> parameters): NamedParameter).toSeq
  }

  /**
   * The clause starts with "where true" so every filter can begin with " and". For example, STEPId
   * 5 with icpe true gives the isbe join, then "where true  and isbe.codestep=5 and isi.icpe is
   * true". The join must come first because the codestep filter refers to isbe. An empty parameter
   * list adds "ap.code is null" rather than dropping the filter, and dates are inlined as
   * DateUtil.getPostgreDate text.
   */
  private def getConditions(params: PollutionSourceActivityParams): String = {
    Seq(
      params.STEPId.map(stepId => "inner join inst_step_bassins_etablissements isbe on (isbe.codeinstallation = isi.codeinstallation)").getOrElse(""),
      Seq(
        Some("where true "),
        params.STEPId.map(STEPId => " and isbe.codestep=" + STEPId),
        params.inActivity map { inActivity => if(inActivity)
          " and (isi.statutactivite <> 1 and (inst.datefin is null or inst.datefin > " + DateUtil.getPostgreDate(DateTime.now()) + "))"
        else
          " and (isi.statutactivite = 1 or inst.datefin < " + DateUtil.getPostgreDate(DateTime.now()) + ")"
        },
        params.startDate.map(startDate => " and (inst.datecreation is null or inst.datecreation > " + DateUtil.getPostgreDate(startDate) + ")"),
        params.endDate.map(endDate => " and (inst.datefin is null or inst.datefin < " + DateUtil.getPostgreDate(endDate) + ")"),
        params.parameters.map(parameters => if(parameters.nonEmpty) " and ap.code in ({parameters})" else " and ap.code is null"),
        params.icpe map {icpe => if(icpe) " and isi.icpe is true" else " and (isi.icpe is false or isi.icpe is null)"},
        params.dischargeAgreement map {dischargeAgreement =>
          // A false flag, as with icpe, also keeps rows whose column is null.
          if(dischargeAgreement) " and isi.conventiondeversement is true" else " and (isi.conventiondeversement is false or isi.conventiondeversement is null)"}
      ).flatten.mkString("")
    ).mkString("")

  }
}
