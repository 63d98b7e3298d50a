package com.welrelor.freedom.accounts;

/**
 * A directory that new users get a copy of (Registration.InitialFiles): the local source path
 * (value) and the target directory in the user's store (name).
 */
class ResourceSettings
{
  final Registrar registrar;
  String value;
  String name;

  ResourceSettings(Registrar registrar)
  {
    this.registrar = registrar;
  }
}
