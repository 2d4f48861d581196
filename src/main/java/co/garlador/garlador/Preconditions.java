package co.garlador.garlador;

 /**
  * Static checks that throw without a message on failure.
  */
 final public class Preconditions {
     /**
      * Asserts that an instance is not null. If it is null, throws {@code NullPointerException}.
      * Otherwise, returns the instance.
      */
     public static <T> T checkNotNull(T target) {
         if (target == null) {
             throw new NullPointerException();
         }
         return target;
     }

     /**
      * Throws IllegalArgumentException when the expression is false; returns nothing otherwise.
      */
     public static void checkArgument(boolean expression) {
         if (!expression) {
             throw new IllegalArgumentException();
         }
     }


}
