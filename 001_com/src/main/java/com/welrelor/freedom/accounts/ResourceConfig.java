package com.welrelor.freedom.accounts;

/**
 * A share that new users get (Registration.InitialMessageBoards / InitialCalendars): the path of
 * the shared item, the name it is shared under (value) and its owner (name).
 */
class ResourceConfig
{
  final Registrar registrar;
  String path;
  String value;
  String name;

  ResourceConfig(Registrar registrar)
  {
    this.registrar = registrar;
  }
}
