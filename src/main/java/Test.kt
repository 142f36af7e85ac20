/*
 * Declares a singleton whose static main entry point accepts arguments and does nothing.
 */
import kotlin.jvm.JvmStatic

object Test {
   @JvmStatic
   public fun main(args:Array<String>){
   }
}
