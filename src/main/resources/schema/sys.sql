RUNSCRIPT FROM 'classpath:/schema/workflow.sql';
