<#import "layout.ftlh" as layout>
<@layout.page title="${key}">
<p><a href="partition_${partitionDetails.id?url('UTF-8')}.html">Partition ${partitionDetails.id}</a> (${partitionDetails.type})</p>
<#list values as error>
<div class="card mb-3">
<div class="card-header">Record ${error.recordId!}</div>
<div class="card-body"><pre>${error.errorStackTrace!}</pre></div>
</div>
</#list>
</@layout.page>
