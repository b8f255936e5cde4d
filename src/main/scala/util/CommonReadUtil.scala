/*
 * Shared JSON reader that takes only the code field, as a string.
 */
package util

import play.api.libs.json.{JsPath, Reads}

object CommonReadUtil {
  /** Reads {"code": "..."} */
  val codeReads: Reads[String] = (JsPath \ "code").read[String]
}
