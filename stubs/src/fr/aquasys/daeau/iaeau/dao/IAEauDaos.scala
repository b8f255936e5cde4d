// Stand-in for the maker's data library (fr.aquasys.daeau): the forecast models (stubs table
// iaeau_modeles) and their predicted measures (stubs table mesures_prevues).
package fr.aquasys.daeau.iaeau.dao

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.{IAEauModel, PredMeasure}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormIAEauModelDao])
trait IAEauModelDao {
  def get(idStation: Int, stationType: String, idModel: Int): Option[IAEauModel]
  def update(idStation: Int, stationType: String, model: IAEauModel, user: String): Int
}

class AnormIAEauModelDao @Inject()(implicit database: Database) extends IAEauModelDao {
  private val parser = (int("idmodele") ~ int("idstation") ~ str("typestation") ~ int("typeid") ~ str("typemodele") ~
    SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[String]]("parametres") ~ SqlParser.get[Option[Int]]("horizon") ~
    SqlParser.get[Option[String]]("modehorizon") ~ SqlParser.get[Option[Int]]("derniercalcul") ~ SqlParser.get[Option[DateTime]]("datesimulation") ~
    SqlParser.get[Option[String]]("loginmaj")).map {
    case id ~ station ~ stationType ~ typeId ~ typeModel ~ name ~ params ~ horizon ~ mode ~ last ~ simulation ~ login =>
      IAEauModel(id, station, stationType, typeId, typeModel, name, params, horizon, mode, last, simulation, login)
  }

  override def get(idStation: Int, stationType: String, idModel: Int): Option[IAEauModel] = database.withConnection { implicit c =>
    SQL"select * from iaeau_modeles where idstation = $idStation and typestation = $stationType and idmodele = $idModel"
      .as(parser.singleOpt)
  }

  override def update(idStation: Int, stationType: String, model: IAEauModel, user: String): Int = database.withConnection { implicit c =>
    SQL"""update iaeau_modeles set typeid = ${model.typeId}, typemodele = ${model.typeModel}, nom = ${model.name},
          parametres = ${model.params}, horizon = ${model.horizon}, modehorizon = ${model.horizonMode},
          derniercalcul = ${model.lastCalcul}, datesimulation = ${model.simulationDate.map(_.toDate)}, loginmaj = $user
          where idstation = $idStation and typestation = $stationType and idmodele = ${model.idModel}""".executeUpdate()
  }
}

@ImplementedBy(classOf[AnormPredMeasuresDao])
trait PredMeasuresDao {
  def setMeasures(idStation: Int, idModel: Option[Int], modelName: Option[String], stationType: String,
                  measures: Seq[PredMeasure], uploadDate: Option[DateTime]): Int
}

/** Replaces the model's measures of the same calculation date with the given ones. */
class AnormPredMeasuresDao @Inject()(implicit database: Database) extends PredMeasuresDao {
  override def setMeasures(idStation: Int, idModel: Option[Int], modelName: Option[String], stationType: String,
                           measures: Seq[PredMeasure], uploadDate: Option[DateTime]): Int = database.withTransaction { implicit c =>
    val calculDate = uploadDate.getOrElse(new DateTime()).toDate
    SQL"""delete from mesures_prevues where idstation = $idStation and typestation = $stationType
          and idmodele is not distinct from $idModel and datecalcul = $calculDate""".executeUpdate()
    measures.map { m =>
      SQL"""insert into mesures_prevues (idstation, typestation, idmodele, nommodele, idcapteur, datecalcul, datemesure,
            valeur, valeursup, valeurinf, ecart, modele, typeprevision, auteur, horizon, modehorizon, horizondate)
            values ($idStation, $stationType, $idModel, $modelName, ${m.idSensor}, $calculDate, ${m.date.toDate},
            ${m.value}, ${m.valueSup}, ${m.valueInf}, ${m.gap}, ${m.predictedModel}, ${m.predictedModelType}, ${m.author},
            ${m.horizon}, ${m.horizonMode}, ${m.horizonDate})""".executeUpdate()
    }.sum
  }
}
