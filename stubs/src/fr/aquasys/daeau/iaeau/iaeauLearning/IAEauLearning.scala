// Stand-in for the maker's data library (fr.aquasys.daeau): the learnings of the forecast models
// (stubs table iaeau_apprentissages).
package fr.aquasys.daeau.iaeau.iaeauLearning

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

case class IAEauLearning(idStation: Int,
                         stationType: Option[String],
                         typeModel: Option[String],
                         apprentissageId: String,
                         learningDate: DateTime,
                         dataEndDate: Option[DateTime],
                         login: Option[String],
                         state: Int,
                         comment: Option[String],
                         idModel: Int)

@ImplementedBy(classOf[AnormIAEauLearningDao])
trait IAEauLearningDao {
  def getLearning(stationType: String, idStation: Int, idModel: Int): Option[IAEauLearning]
  def createLearning(learning: IAEauLearning): Int
  def deleteLearning(stationType: String, idStation: Int, idModel: Int): Int
}

class AnormIAEauLearningDao @Inject()(implicit database: Database) extends IAEauLearningDao {
  override def getLearning(stationType: String, idStation: Int, idModel: Int): Option[IAEauLearning] = database.withConnection { implicit c =>
    SQL"""select * from iaeau_apprentissages where typestation = $stationType and idstation = $idStation and idmodele = $idModel
          order by dateapprentissage desc limit 1"""
      .as((int("idstation") ~ SqlParser.get[Option[String]]("typestation") ~ SqlParser.get[Option[String]]("typemodele") ~ str("idapprentissage") ~
        SqlParser.get[DateTime]("dateapprentissage") ~ SqlParser.get[Option[DateTime]]("datefin") ~ SqlParser.get[Option[String]]("login") ~ int("etat") ~
        SqlParser.get[Option[String]]("commentaire") ~ int("idmodele")).map {
        case s ~ t ~ tm ~ id ~ d ~ end ~ login ~ state ~ comment ~ m => IAEauLearning(s, t, tm, id, d, end, login, state, comment, m)
      }.singleOpt)
  }

  override def createLearning(l: IAEauLearning): Int = database.withConnection { implicit c =>
    SQL"""insert into iaeau_apprentissages (idstation, typestation, typemodele, idapprentissage, dateapprentissage, datefin,
          login, etat, commentaire, idmodele) values (${l.idStation}, ${l.stationType}, ${l.typeModel}, ${l.apprentissageId},
          ${l.learningDate.toDate}, ${l.dataEndDate.map(_.toDate)}, ${l.login}, ${l.state}, ${l.comment}, ${l.idModel})""".executeUpdate()
  }

  override def deleteLearning(stationType: String, idStation: Int, idModel: Int): Int = database.withConnection { implicit c =>
    SQL"delete from iaeau_apprentissages where typestation = $stationType and idstation = $idStation and idmodele = $idModel".executeUpdate()
  }
}
