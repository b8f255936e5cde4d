// Stand-in for the maker's data library (fr.aquasys.daeau): the SANDRE code lists (stubs table codes_sandre).
package fr.aquasys.daeau.referentials.sandreCode.dao

import anorm._
import javax.inject.Inject
import play.api.db.Database

case class SandreCode(field: String, code: Int, name: String)

class SandreCodeDao @Inject()(implicit database: Database) {
  def findByCode(field: String, code: Int): Option[SandreCode] = database.withConnection { implicit c =>
    SQL"select nom from codes_sandre where champ = $field and code = $code"
      .as(SqlParser.str("nom").map(name => SandreCode(field, code, name)).singleOpt)
  }
}
