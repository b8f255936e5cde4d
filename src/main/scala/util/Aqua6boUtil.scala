package util

import java.net.URLEncoder

class Aqua6boUtil {
  /** The query string of a request, e.g. "?insee=75056%2C69123". */
  def getParams(params: Map[String, String]): String =
    if (params.isEmpty) "" else params.map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("?", "&", "")
}
