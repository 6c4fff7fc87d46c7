/*
 * Supplies the owner's username and password to the http client under the fixed id realm, reading
 * both from the owner on each call.
 */
package com.garmerex.android.sqzctrl.server;

import org.eclipse.jetty.client.security.Realm;

class SqueezeCmd$3$1 implements Realm {
   final SqueezeCmd$3 outer;

   SqueezeCmd$3$1(SqueezeCmd$3 connectTask) {
      this.outer = connectTask;
   }

   public String getCredentials() {
      return this.outer.owner._password;
   }

   public String getId() {
      return "realm";
   }

   public String getPrincipal() {
      return this.outer.owner._username;
   }
}
