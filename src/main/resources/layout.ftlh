<#-- The page frame shared by every template: UTF-8, Bootstrap's CSS and the project's own. -->
<#macro page title>
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>${title}</title>
<link rel="stylesheet" href="css/bootstrap-reboot.min.css">
<link rel="stylesheet" href="css/bootstrap.min.css">
<link rel="stylesheet" href="css/main.css">
</head>
<body>
<div class="container-fluid">
<h1>${title}</h1>
<#nested>
</div>
</body>
</html>
</#macro>
