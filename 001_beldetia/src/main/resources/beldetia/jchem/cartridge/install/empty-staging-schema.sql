-- Drops every object of the current schema, dependent objects first.
begin
  for o in (select object_name, object_type from user_objects
            where object_type in ('INDEXTYPE', 'OPERATOR', 'TRIGGER', 'VIEW', 'SYNONYM',
                                  'PACKAGE', 'PROCEDURE', 'FUNCTION', 'SEQUENCE', 'TABLE', 'TYPE',
                                  'JAVA CLASS', 'JAVA RESOURCE', 'JAVA SOURCE')
            order by decode(object_type, 'INDEXTYPE', 1, 'OPERATOR', 2, 'TRIGGER', 3, 'VIEW', 4,
                            'SYNONYM', 5, 'PACKAGE', 6, 'PROCEDURE', 7, 'FUNCTION', 8,
                            'SEQUENCE', 9, 'TABLE', 10, 'TYPE', 11, 12)) loop
    begin
      if o.object_type = 'INDEXTYPE' then
        execute immediate 'drop indextype "' || o.object_name || '" force';
      elsif o.object_type = 'OPERATOR' then
        execute immediate 'drop operator "' || o.object_name || '" force';
      elsif o.object_type = 'TABLE' then
        execute immediate 'drop table "' || o.object_name || '" cascade constraints purge';
      elsif o.object_type = 'TYPE' then
        execute immediate 'drop type "' || o.object_name || '" force';
      elsif o.object_type like 'JAVA %' then
        execute immediate 'drop ' || o.object_type || ' "' || o.object_name || '"';
      else
        execute immediate 'drop ' || o.object_type || ' "' || o.object_name || '"';
      end if;
    exception
      when others then null;
    end;
  end loop;
end;
/
